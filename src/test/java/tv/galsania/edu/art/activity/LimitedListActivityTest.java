/*
 * Checks, on a TV-sized landscape screen, that pressing the limited-offer banner on the home
 * screen opens LimitedListActivity and that a countdown in its list keeps falling as the app's
 * clock moves.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LimitedListActivityTest {

    @Test
    public void limitedBannerOpensTheOffersWhoseCountdownFalls() {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        // The service is bound before launch so that the home screen's countdown gets a working
        // binder.
        Ui.bindCountDownService();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // A "Left:" text on item4 shows the home data has arrived, so the limited banner exists
        // and can take focus.
        Ui.waitFor(main.findViewById(R.id.item4), "Left:");
        main.findViewById(R.id.limited).requestFocus();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity list = AppHost.follow();
        assertTrue(list instanceof LimitedListActivity);
        Ui.waitFor(list.findViewById(R.id.list), "Left:03d");
        TextView countdown = Ui.waitFor(list.findViewById(R.id.list), "Left:01:");
        String before = countdown.getText().toString();
        AppHost.advance(3000);
        String after = countdown.getText().toString();
        // The texts are compared as strings, which orders them by time only while both keep the
        // same fixed-width format. For example, "Left:01:29:32" sorts before "Left:01:29:35".
        assertTrue(before + " -> " + after, after.compareTo(before) < 0);
    }
}
