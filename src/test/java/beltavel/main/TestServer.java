/*
 * Test helper that keeps one static StubServer for all tests. start() clears static Android
 * singletons and replaces any running server. await() pumps the main looper while background
 * replies arrive. next() turns recorded start requests into real Robolectric activities. The
 * server field outlives a test, so tests call stop() in tearDown.
 */
package beltavel.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the replacement server in-process on the port of the server_url setting (8085). */
public class TestServer {
    public static StubServer server;

    /** Starts it with src/test/resources/testdata.json. */
    public static StubServer start() throws Exception {
        try (InputStream in = TestServer.class.getResourceAsStream("/testdata.json")) {
            return start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static StubServer start(String json) throws Exception {
        // Stopping first frees the fixed port before it is bound again.
        stop();
        // Activities of earlier tests may still be registered in these static holders.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // Clears the singleton so it is rebuilt for this test's application.
        lbm.set(null, null);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        server = StubServer.start(8085, json);
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            // Set to null so a second stop() does nothing.
            server = null;
        }
    }

    /** Idles the main looper until cond holds (the server replies on a background thread); fails after 10 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) Assert.fail("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Stores the session of a data-file user, as a login does. */
    public static void login(String username) {
        // commit() writes synchronously, so the app sees the session at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usernameUser", username).putBoolean("isLogged", true).commit();
    }

    /** Starts the activity the app asked for last (null when none), as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        // Needs an explicit component in the intent to find the class to build.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Passes the original intent so the activity sees its extras, and setup() drives it to
        // resumed.
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted during creation, which may queue the next start request.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
