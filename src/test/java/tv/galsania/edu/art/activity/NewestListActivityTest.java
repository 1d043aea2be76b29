/*
 * Tests that the subscribe banner on the home screen opens NewestListActivity with the newest
 * courses. It also tests that closing that list removes every result listener the list added to
 * the home data. The second test builds the list activity itself from the intent the banner
 * started, so that it can drive pause, stop and destroy. It reads the shared home struct's
 * listeners by reflection before and after.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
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

    /** The result listeners that the shared struct holds. */
    private static List<?> listeners(StructStatusBase struct) throws Exception {
        // getDeclaredField only looks at StructStatusBase itself, and setAccessible lets the test
        // read the field whatever its access is.
        Field field = StructStatusBase.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        return (List<?>) field.get(struct);
    }

    @Test
    public void leavingTheListLeavesNoListenerOnTheHomeData() throws Exception {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        Ui.waitFor(main.findViewById(R.id.item1), "Piano for Beginners");
        // The baseline is taken after the home data is shown, so the home screen's own listeners
        // are already counted and only the list's listeners are expected to change.
        int before = listeners(GlobalData.getInstance().getStructHome()).size();
        main.findViewById(R.id.subscribe).requestFocus();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = AppHost.nextStarted();
        // The activity is built from the captured intent rather than followed, so that the test
        // can take its lifecycle all the way to destroy.
        ActivityController<NewestListActivity> list = Robolectric.buildActivity(NewestListActivity.class, started).setup();
        Ui.waitFor(list.get().findViewById(R.id.list), "Piano for Beginners");
        Ui.press(list.get(), KeyEvent.KEYCODE_BACK);
        list.pause().stop().destroy();
        // Equal counts mean the list removed what it added; a listener left behind would make the
        // count larger.
        assertEquals(before, listeners(GlobalData.getInstance().getStructHome()).size());
    }
}
