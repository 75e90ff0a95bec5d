/*
 * Checks the launcher screen: each of three buttons starts its own activity, and an error
 * broadcast sent through LocalBroadcastManager appears as a snackbar, showing either the
 * broadcast's message or a default string.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelvaFen.ui.activities.DeviceActivity;
import ru.pelvaFen.ui.activities.ErrorBaseActivity;
import ru.pelvaFen.ui.activities.FeedbackActivity;
import ru.pelvaFen.ui.activities.LoginActivity;
import ru.pelvaFen.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensEachScreen() {
        int[] buttons = {R.id.btn_login, R.id.btn_feedback, R.id.btn_device};
        Class<?>[] screens = {LoginActivity.class, FeedbackActivity.class, DeviceActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new launcher for each button, so the next started activity read from its shadow is
            // the one this click started.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Creating the target screen from the launcher's own intent checks that it starts with
            // exactly what the launcher sends.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup();
        }
    }

    @Test
    public void errorBroadcastShowsItsMessageOrTheGeneralOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(ErrorBaseActivity.ACTION_ERROR).putExtra(ErrorBaseActivity.ERROR_MSG, "Server is down"));
        assertEquals("Server is down", snackbarText(main));

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the ERROR_MSG extra, the snackbar falls back to R.string.error.
        LocalBroadcastManager.getInstance(other).sendBroadcast(new Intent(ErrorBaseActivity.ACTION_ERROR));
        assertEquals(other.getString(R.string.error), snackbarText(other));
    }
}
