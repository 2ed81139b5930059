/*
 * Edits the user's profile. The fields are filled from the stored preferences, the birthday comes
 * from a date picker, and onSave requires a birthday and a gender. A save writes the values back
 * to the preferences and posts them to save_profile, with the free-text fields passed through
 * AppUtils.base64Encode. It then opens the main tabs without waiting for the reply. Started with
 * alertIncomplete, the screen first shows a dialog about the incomplete profile.
 */
package beltavel.main.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import api.ApiRequest;
import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;

public class EditProfileActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private EditText nameInput, statusInput, birthdayInput, countryInput, cityInput;
    private RadioGroup genderGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        nameInput = findViewById(R.id.editName);
        statusInput = findViewById(R.id.editStatus);
        genderGroup = findViewById(R.id.editGender);
        birthdayInput = findViewById(R.id.editBirthday);
        countryInput = findViewById(R.id.editCountry);
        cityInput = findViewById(R.id.editCity);

        nameInput.setText(prefs.getString("nameUser", ""));
        statusInput.setText(prefs.getString("statusUser", ""));
        // Only male and female check a button; any other stored value leaves the group unchecked,
        // so onSave will ask for a gender.
        String gender = prefs.getString("genderUser", "");
        if (gender.equals("male"))
            genderGroup.check(R.id.editMale);
        else if (gender.equals("female"))
            genderGroup.check(R.id.editFemale);
        birthdayInput.setText(prefs.getString("birthdayUser", ""));
        countryInput.setText(prefs.getString("countryUser", ""));
        cityInput.setText(prefs.getString("cityUser", ""));

        // The birthday is picked from a calendar and written as yyyy/MM/dd.
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date, not on a birthday already in the field.
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(android.widget.DatePicker picker, int year, int month, int day) {
                        // DatePicker months are 0-based, hence month + 1: picking 5 March 1990
                        // gives month 2 and the text 1990/03/05, and Locale.US keeps the digits
                        // ASCII.
                        birthdayInput.setText(String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, day));
                        // Clears any error set by an earlier onSave.
                        birthdayInput.setError(null);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        if (getIntent().getBooleanExtra("alertIncomplete", false)) {
            new AlertDialog.Builder(this).setTitle(R.string.incomplete)
                    .setMessage(R.string.screens_profile_incomplete)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    // On click in the save button
    public void onSave(View view) {
        String birthday = birthdayInput.getText().toString();
        // getCheckedRadioButtonId returns -1 when no button is checked.
        int genderId = genderGroup.getCheckedRadioButtonId();
        // Without a birthday the profile stays incomplete, and a gender is always shown.
        if (birthday.isEmpty())
            birthdayInput.setError(getString(R.string.incomplete_form));
        // The error is shown on the female button because a RadioGroup has no error display of its
        // own.
        if (genderId == -1)
            ((RadioButton) findViewById(R.id.editFemale)).setError(getString(R.string.incomplete_form));
        // Both errors are set before returning, so a missing birthday and a missing gender are
        // flagged together.
        if (birthday.isEmpty() || genderId == -1)
            return;

        // Any checked id other than editMale counts as female.
        String name = nameInput.getText().toString().trim(),
                status = statusInput.getText().toString().trim(),
                gender = genderId == R.id.editMale ? "male" : "female",
                country = countryInput.getText().toString().trim(),
                city = cityInput.getText().toString().trim();

        // The preferences are updated before the request, so they hold the new values even if the
        // request fails.
        prefs.edit().putString("nameUser", name).putString("statusUser", status)
                .putString("genderUser", gender).putString("birthdayUser", birthday)
                .putString("countryUser", country).putString("cityUser", city).apply();

        Map<String, Object> params = new HashMap<>();
        // The username stored at login or signup says whose profile this is; it is an empty string
        // if none is stored.
        params.put("username", prefs.getString("usernameUser", ""));
        // Name, status, country and city are encoded; gender and birthday go as plain text.
        params.put("name", AppUtils.base64Encode(name));
        params.put("status", AppUtils.base64Encode(status));
        params.put("gender", gender);
        params.put("birthdate", birthday);
        params.put("country", AppUtils.base64Encode(country));
        params.put("city", AppUtils.base64Encode(city));
        // ApiRequest has no case for save_profile, so the reply is not acted on.
        ApiRequest.send(this, params, "save_profile");

        // PrincipalTabs is started as a new instance; the stack below this screen is not cleared.
        startActivity(new Intent(this, PrincipalTabs.class));
        finish();
    }
}
