/*
 * Starts a StubServer before each test and points HttpHelper at it. It also gives helpers that
 * drive Robolectric's main looper: one waits for a condition, and one reads the snackbar text.
 * Tests extend it, use server to read what was received, and call await after every step that goes
 * over the network.
 */
package ru.pelvaFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ru.pelvaFen.net.HttpHelper;
import server.StubServer;

/** Points the app at the server stand-in and waits for the answers that Retrofit posts to the main looper. */
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws IOException {
        // Each test gets a fresh server. This works because getHttpService reads BASE_URL on every
        // call.
        server = StubServer.start();
        HttpHelper.BASE_URL = server.url();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives a 10 second deadline. A condition still false after it fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks queued on the paused main looper, such as Retrofit callbacks, before
            // checking. Without it a callback would never run in the test.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            // The short sleep lets the network thread make progress between checks.
            Thread.sleep(20);
        }
    }

    /** The text of the snackbar the screen shows, or null. */
    protected static String snackbarText(Activity activity) {
        // Idling first lets a snackbar that has been posted but not shown yet reach the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Gives null when no snackbar view is in the window.
        return text == null ? null : text.getText().toString();
    }
}
