/*
 * Tests the feedback screen against StubServer. A signed-in user's send carries the form, the
 * device data and the log, empties the log and closes the screen. An empty message or a missing
 * connection is stopped before any request. A reply other than success keeps the form open. The
 * log switch turns writing on and off, and shows or hides the send-log box.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.ui.activities.FeedbackActivity;
import ru.pelvaFen.utils.Logger;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {

    /**
     * Opens the screen, types the message and presses send, but doesn't wait for any answer.
     * Callers wait themselves when a request is expected.
     */
    private static FeedbackActivity send(String msg) {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_msg)).setText(msg);
        feedback.findViewById(R.id.btn_send).performClick();
        return feedback;
    }

    @Test
    public void sendWithTheLogFromASignedInUser() throws Exception {
        Context context = FonApplication.getInstance();
        // A saved user should fill in the name and email fields, and give the token that is sent
        // as "auch".
        User.save(context, "Ivan", "token-1", "ivan@mail.ru");
        // The log is turned on and a line written before the screen opens, so the log has content
        // to attach.
        SettingsPref.setTrackLog(context, true);
        Logger.write("TEST", "first line");
        // The count before sending gives the index of the entry this send adds.
        int received = server.getFeedbacks().size();

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The toolbar title shows the feedback string.
        assertEquals(feedback.getString(R.string.feedback), feedback.getSupportActionBar().getTitle());
        assertEquals("Ivan", ((EditText) feedback.findViewById(R.id.et_name)).getText().toString());
        assertEquals("ivan@mail.ru", ((EditText) feedback.findViewById(R.id.et_email)).getText().toString());
        assertEquals(feedback.getResources().getColor(R.color.bg_et_feedback),
                ((ColorDrawable) feedback.findViewById(R.id.et_msg).getBackground()).getColor());
        ((CheckBox) feedback.findViewById(R.id.chb_is_send_log)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.et_msg)).setText("Great app");
        feedback.findViewById(R.id.btn_send).performClick();
        // The screen finishes only after the server's success answer has been handled.
        await(feedback::isFinishing);

        assertEquals(feedback.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        // The fields the server recorded for this send, by part name.
        Map<String, String> fields = server.getFeedbacks().get(received);
        assertEquals("Great app", fields.get("msg"));
        // The message arrives under both "msg" and "text".
        assertEquals("Great app", fields.get("text"));
        // The saved email is sent as "from" and the name as "name".
        assertEquals("ivan@mail.ru", fields.get("from"));
        assertEquals("Ivan", fields.get("name"));
        assertEquals("1.0", fields.get("vers"));
        assertEquals("1", fields.get("vr"));
        // The token comes from the saved user, through the auth data.
        assertEquals("token-1", fields.get("auch"));
        // The resolution is in the "WIDTHxHEIGHT" form that DisplayUtils produces.
        assertTrue(fields.get("res").matches("\\d+x\\d+"));
        // With the box checked, the log content is attached.
        assertTrue(fields.get("log").contains("TEST: first line"));
        // After a successful send the log is truncated to zero length.
        assertEquals(0, Logger.getFile(context).length());
    }

    @Test
    public void nothingIsSentWithAnEmptyMessageOrNoConnection() {
        int received = server.getFeedbacks().size();
        // An empty message shows the input error and sends nothing.
        FeedbackActivity empty = send("");
        assertEquals(empty.getString(R.string.error_input_message), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) empty.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        FeedbackActivity offline = send("Hello");
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the server.
        assertEquals(received, server.getFeedbacks().size());
        // Without a send the screen stays open.
        assertFalse(offline.isFinishing());
    }

    @Test
    public void aReplyOtherThanOkShowsTheErrorAndKeepsTheForm() throws Exception {
        // Spaces pass the local empty check, so this message does reach the server, whose reply is
        // not a success.
        FeedbackActivity feedback = send("   ");
        // Waits for the toast that follows the server's answer.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(feedback.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void trackLogSwitchAndLogBox() {
        Context context = FonApplication.getInstance();
        File log = Logger.getFile(context);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // While log tracking is off, the send-log box is hidden.
        assertEquals(View.GONE, feedback.findViewById(R.id.tl_send_log).getVisibility());

        Logger.write("TEST", "while off");
        // Nothing is written while tracking is off, so the file is never created.
        assertFalse(log.exists());
        // The switch turns the setting on right away, and the next write reaches the file.
        feedback.findViewById(R.id.is_track_log).performClick();
        assertTrue(SettingsPref.isTrackLog(context));
        Logger.write("TEST", "while on");
        assertTrue(log.length() > 0);

        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // A screen opened while tracking is on shows the box.
        assertEquals(View.VISIBLE, again.findViewById(R.id.tl_send_log).getVisibility());
        again.findViewById(R.id.is_track_log).performClick();
        assertFalse(SettingsPref.isTrackLog(context));
        long length = log.length();
        Logger.write("TEST", "off again");
        // After the switch is turned off, the length stays the same: the write added nothing.
        assertEquals(length, log.length());
    }
}
