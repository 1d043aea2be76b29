/*
 * Tests the home screen's tabs, its limited-offer countdown, the download page and the quit
 * dialog, all driven by remote key presses. setUp clears global data, prepares the backend, binds
 * the countdown service and launches a new MainActivity for each test. The tests wait for texts to
 * appear through Ui, move between tabs with arrow keys and read the ViewPager's current item.
 * seconds turns a countdown text into a number of seconds so that two readings can be compared.
 */
package tv.galsania.edu.art.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogQuit;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MainActivityTest {

    /**
     * The home screen each test drives; its mFragments list gives the views of the tab pages.
     */
    MainActivity main;

    @Before
    public void setUp() {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        Ui.bindCountDownService();
        main = AppHost.launch(MainActivity.class, null);
    }

    @Test
    public void homeShowsNewestTilesAndLimitedCountdownFalls() {
        View home = main.findViewById(R.id.page_home);
        Ui.waitFor(home.findViewById(R.id.item1), "Piano for Beginners");
        Ui.waitFor(home.findViewById(R.id.item2), "Simple Line Drawing for Kids");
        Ui.waitFor(home.findViewById(R.id.item3), "d");
        TextView countdown = Ui.waitFor(home.findViewById(R.id.item4), "Left:01:");
        long before = seconds(countdown.getText().toString());
        AppHost.advance(5000);
        long after = seconds(Ui.waitFor(home.findViewById(R.id.item4), "Left:").getText().toString());
        // Five seconds of app time should take about five seconds off the countdown. The range
        // from 4 to 6 allows one second of rounding either way, so a reading of 5375 must become a
        // value from 5369 to 5371.
        assertTrue(before + " -> " + after, after <= before - 4 && after >= before - 6);
    }

    @Test
    public void pianoAndOtherTabsShowTheirSections() {
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        Ui.waitFor(main.mFragments.get(1).getView(), "Famous Piano Pieces");
        Ui.waitFor(main.mFragments.get(1).getView(), "Piano Scales and Arpeggios");
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two presses of RIGHT from the first tab land on the third page, which is index 2.
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pages)).getCurrentItem());
        Ui.waitFor(main.mFragments.get(2).getView(), "Watercolour Landscapes");
        Ui.waitFor(main.mFragments.get(2).getView(), "Guzheng First Steps");
    }

    @Test
    public void aboutTabShowsTheVersion() {
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pages)).getCurrentItem());
        Ui.waitFor(main.mFragments.get(3).getView(), "1.0");
    }

    @Test
    public void downloadPageFetchesTheAppAndOpensTheInstaller() {
        // Waiting for the countdown means the home data is shown, so the limited banner exists;
        // RIGHT from that banner must reach the download page.
        Ui.waitFor(main.findViewById(R.id.item4), "Left:");
        main.findViewById(R.id.limited).requestFocus();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(main.findViewById(R.id.page_download).hasFocus());
        Ui.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // The download must end by starting an ACTION_VIEW intent for an APK file, which must
        // exist and not be empty.
        Intent started = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue(new File(started.getData().getPath()).length() > 0);
    }

    @Test
    public void backOnTheFirstPageAsksAndQuits() {
        Ui.waitFor(main.findViewById(R.id.item1), "Piano for Beginners");
        Ui.press(main, KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogQuit && dialog.isShowing());
        dialog.findViewById(R.id.ok).requestFocus();
        Ui.press(dialog.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        // Lets the confirmed quit run until the home activity is finishing.
        AppHost.settle();
        assertTrue(main.isFinishing());
    }

    /** "Left:01:29:35" or "Left:03d01h59m35s" in seconds. */
    private static long seconds(String text) {
        // Dropping the 5 characters of "Left:" and splitting on runs of non-digits leaves the
        // numbers alone. "03d01h59m35s" gives 03, 01, 59 and 35, and split drops the empty string
        // after the final "s".
        String[] parts = text.substring(5).split("[^0-9]+");
        long total = 0;
        for (int i = 0; i < parts.length; i++) {
            // With four parts the second step multiplies by 24 to turn days into hours; every
            // other step multiplies by 60. For example, "01:29:35" gives 1, then 89, then 5375,
            // and "03d01h59m35s" gives 3, then 73, then 4439, then 266375.
            total = total * (parts.length == 4 && i == 1 ? 24 : 60) + Long.parseLong(parts[i]);
        }
        return total;
    }
}
