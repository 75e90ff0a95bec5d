/*
 * Tests the device screen on a phone of 360 by 640 dp at xhdpi, which is 720 by 1280 pixels. The
 * resolution dialog loads the server's sizes, marks the current one and saves the pick. Next and
 * Skip open the launcher. Portrait is forced only on phones. Sizes are checked in the "settings"
 * file, and the counter in the "main" file.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelvaFen.ui.activities.DeviceActivity;
import ru.pelvaFen.ui.activities.MainActivity;

/** A phone of 720x1280 pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceTest extends AppTestBase {

    /**
     * The same file that SettingsPref writes, read directly so the test doesn't go through the
     * code under test.
     */
    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void resolutionDialogListsTheServersSizesAndSavesThePick() throws Exception {
        // setup() runs the activity from create through resume, so the size is already shown.
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        TextView size = device.findViewById(R.id.tv_size);
        // 360 by 640 dp at the xhdpi factor of 2 gives 720 by 1280 pixels.
        assertEquals("720x1280", size.getText().toString());
        // On a phone the screen locks to portrait. tabletsKeepTheirOrientation checks the other
        // case.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, device.getRequestedOrientation());

        device.findViewById(R.id.tv_resolution).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The progress bar shows while the sizes are loading from the server.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb_dialog_device_resolution).getVisibility());
        RecyclerView list = dialog.findViewById(R.id.rv_dialog_device_resolution);
        // The list becomes visible and gets rows only after the server's answer arrives.
        await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);

        List<String> shown = new ArrayList<>();
        int highlighted = -1;
        // The row of the current resolution has the pressed background. Comparing each row's color
        // with it finds that row.
        int pressed = device.getResources().getColor(R.color.bg_menu_dark_pressed);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            if (((ColorDrawable) row.getBackground()).getColor() == pressed) highlighted = i;
        }
        // The rows follow the server's order.
        assertEquals(Arrays.asList("480x800", "720x1280", "800x1280", "1080x1920", "1080x2340", "1440x2560",
                "2160x3840"), shown);
        // Index 1 is "720x1280", the same size as this screen.
        assertEquals(1, highlighted);

        // Row 3 is "1080x1920". Picking it updates the label, stores 1080 and 1920 as the width
        // and height, and closes the dialog.
        list.getChildAt(3).performClick();
        assertEquals("1080x1920", size.getText().toString());
        assertEquals(1080, settings(device).getInt("screen_width", 0));
        assertEquals(1920, settings(device).getInt("screen_height", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nextAndSkipOpenTheLauncher() {
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // Opening the screen already saves the real display size.
        assertEquals(720, settings(device).getInt("screen_width", 0));
        assertEquals(1280, settings(device).getInt("screen_height", 0));
        // A nonzero count set beforehand shows whether Next resets it to 0.
        device.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putInt("resolutions", 5).commit();
        device.findViewById(R.id.btnNext).performClick();
        assertEquals(0, device.getSharedPreferences("main", Context.MODE_PRIVATE).getInt("resolutions", -1));
        // Next opens the launcher and finishes the device screen.
        assertEquals(MainActivity.class.getName(), shadowOf(device).getNextStartedActivity().getComponent().getClassName());
        assertTrue(device.isFinishing());

        DeviceActivity skipped = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        skipped.findViewById(R.id.btnSkip).performClick();
        Intent intent = shadowOf(skipped).getNextStartedActivity();
        assertTrue(skipped.isFinishing());
        // The Skip intent is passed in, so its extra reaches MainActivity's onCreate and shows as
        // a snackbar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.displays_all_sizes_of_wallpaper), snackbarText(main));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsKeepTheirOrientation() {
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, device.getRequestedOrientation());
    }
}
