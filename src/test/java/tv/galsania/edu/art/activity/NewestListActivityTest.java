package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.view.KeyEvent;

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
public class NewestListActivityTest {

    @Test
    public void subscribeBannerOpensTheNewestCourses() {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        Ui.waitFor(main.findViewById(R.id.item1), "Piano for Beginners");
        main.findViewById(R.id.subscribe).requestFocus();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity list = AppHost.follow();
        assertTrue(list instanceof NewestListActivity);
        Ui.waitFor(list.findViewById(R.id.list), "Piano for Beginners");
        Ui.waitFor(list.findViewById(R.id.list), "Simple Line Drawing for Kids");
    }
}
