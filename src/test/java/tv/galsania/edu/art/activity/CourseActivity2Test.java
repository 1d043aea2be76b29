/*
 * Walks from the splash screen to the home screen, moves right twice to the third page, and opens
 * the free course tile named Art Play for Little Ones. The course page must then show the title
 * and the teacher, with no buy button.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.widget.ListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CourseActivity2Test {

    @Test
    public void freeCourseTileOpensTheFreeCoursePage() {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        AppHost.launch(StartActivity.class, null);
        // Moves the clock past the splash screen's wait so that it starts the home screen, which
        // follow then launches.
        AppHost.advance(8000);
        MainActivity main = (MainActivity) AppHost.follow();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        Ui.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        View tile = Ui.waitFor(main.mFragments.get(2).getView(), "Art Play for Little Ones");
        // waitFor hands back the view that shows the text, but focus belongs on the enclosing
        // ListItem tile, so the loop climbs its parents until it reaches one.
        while (!(tile instanceof ListItem)) {
            tile = (View) tile.getParent();
        }
        tile.requestFocus();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity course = AppHost.follow();
        assertTrue(course instanceof CourseActivity2);
        Ui.waitFor(course.findViewById(R.id.title), "Art Play for Little Ones");
        Ui.waitFor(course.findViewById(R.id.content), "Ms Zhou");
        assertEquals(View.GONE, course.findViewById(R.id.buy).getVisibility());
    }
}
