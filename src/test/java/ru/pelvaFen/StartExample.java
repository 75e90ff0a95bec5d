/*
 * Builds the launcher activity, prints the local server's URL and the screen title, then walks the
 * whole view tree from the decor view and prints each shown TextView's text in brackets.
 */
package ru.pelvaFen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelvaFen.ui.activities.MainActivity;

/**
 * Not a test: starts the app's launcher screen in Robolectric, with the server stand-in on this
 * machine, and prints what the screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppTestBase {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Server stand-in: " + server.url());
        System.out.println("Screen: " + main.getTitle());
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also requires every ancestor to be visible, so hidden branches are skipped.
        // Buttons are TextViews, so their labels print too.
        if (view instanceof TextView && view.isShown()) System.out.println("  [" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
