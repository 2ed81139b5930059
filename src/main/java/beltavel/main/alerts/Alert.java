/*
 * Takes all of its text from the starting intent, so callers such as ApiRequest pass the text as
 * the message extra.
 */
package beltavel.main.alerts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import beltavel.main.R;

/**
 * A dialog-styled screen showing the extras "title" (optional) and "message", closed with OK.
 */
public class Alert extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        String title = getIntent().getStringExtra("title");
        // A missing or empty title leaves the title view at the visibility set in the layout.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = findViewById(R.id.alertTitle);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.alertMessage)).setText(getIntent().getStringExtra("message"));
        findViewById(R.id.alertOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes back to the screen underneath; no result is reported.
                finish();
            }
        });
    }
}
