/*
 * Runs the app in a single Robolectric test on a fixed 411×891 dp xxhdpi screen. TestServer.next
 * starts each requested activity in turn. An optional login waits for the app's next start
 * request. The decor view is then drawn into a bitmap and written as a PNG.
 */
package beltavel.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import beltavel.main.main.LoginActivity;
import beltavel.main.main.MainActivity;

/**
 * The start command (kept out of the test run; see README): launches MainActivity under
 * Robolectric, follows the activities it starts, prints which one is showing and saves a
 * screenshot to target/screenshots/start.png. With -Dlogin.user and -Dlogin.pass it logs in
 * through the login screen against the server replacement running on 127.0.0.1:8085.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        String user = System.getProperty("login.user");
        // Logs in only when a user is given and the chain stopped at LoginActivity; otherwise the
        // current screen is captured as is.
        if (user != null && activity instanceof LoginActivity) {
            ((EditText) activity.findViewById(R.id.loginUserName)).setText(user);
            ((EditText) activity.findViewById(R.id.loginPass)).setText(System.getProperty("login.pass", ""));
            ((LoginActivity) activity).onLogin(null);
            // The login reply arrives on a background thread, so this waits until the app asks to
            // start another activity.
            TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            activity = follow(activity);
            long end = System.currentTimeMillis() + 3000;   // let the first replies arrive
            while (System.currentTimeMillis() < end) {
                // Idling runs posted callbacks, and the sleep gives the server thread time to
                // answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        System.out.println("showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // Uses the laid-out decor size, which the Config qualifiers fix.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png");
        // Creates the missing folders so the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Starts each activity the current one asks for, as the system would, and returns the last. */
    private static Activity follow(Activity activity) throws Exception {
        // Ends when no start request is queued; each next() also idles the looper, which may queue
        // another request.
        for (Activity next; (next = TestServer.next()) != null; ) {
            activity = next;
        }
        return activity;
    }
}
