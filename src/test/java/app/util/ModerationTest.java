/*
 * Tests profile-picture moderation against the in-process TestServer, using generated
 * single-colour JPEGs and a text file. It checks which inputs reach the accept callback and which
 * start AlertProblemProfilePic. The steps depend on order: the server is up and pictureUser is
 * stored at first, and the server is stopped only for the last case. tearDown stops the server
 * even after a failed assertion, so the port is free for the next test.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.alerts.AlertProblemProfilePic;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModerationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Writes a 40×40 picture of one colour as a JPEG in the cache dir and returns its path.
     */
    private String picture(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("pic", ".jpg", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    private Intent moderate(String path, AtomicReference<String> accepted) {
        AppUtils.moderateProfilePic(app, accepted::set, path, "anna");
        // Moderation answers asynchronously, so this waits until either the callback has fired or
        // an activity was requested, then returns that activity's intent, or null if none.
        TestServer.await(() -> accepted.get() != null || shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void skinRefusedBlueAcceptedNonImageAndServerDownReported() throws Exception {
        TestServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pictureUser", "anna/anna.jpg").commit();
        AtomicReference<String> accepted = new AtomicReference<>();

        Intent alert = moderate(picture(0xFFE0AC90), accepted);
        assertEquals(AlertProblemProfilePic.class.getName(), alert.getComponent().getClassName());
        assertTrue(alert.getStringExtra("message").contains(app.getString(R.string.picNude)));
        // A refused picture also clears the stored pictureUser to an empty string.
        assertEquals("", prefs.getString("pictureUser", null));
        assertNull(accepted.get());

        String blue = picture(0xFF2040E0);
        assertNull(moderate(blue, accepted));
        assertEquals(blue, accepted.get());

        File text = File.createTempFile("doc", ".txt", app.getCacheDir());
        Files.writeString(text.toPath(), "not a picture");
        // Cleared so the value left by the blue case cannot end the wait before the text file is
        // judged.
        accepted.set(null);
        alert = moderate(text.getPath(), accepted);
        assertEquals(AlertProblemProfilePic.class.getName(), alert.getComponent().getClassName());
        assertNull(accepted.get());

        TestServer.stop();
        accepted.set(null);
        alert = moderate(blue, accepted);
        assertEquals(AlertProblemProfilePic.class.getName(), alert.getComponent().getClassName());
        // With the server stopped, the alert message starts with problemSelectedFile followed by
        // an error line.
        assertTrue(alert.getStringExtra("message").startsWith(app.getString(R.string.problemSelectedFile) + "\n error: "));
        assertNull(accepted.get());
    }
}
