/*
 * Opens free course 107 as a logged-in user, presses Buy, and checks that the buy button goes away
 * with no dialog having been created.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.PayTestSupport;

import static org.junit.Assert.assertNull;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClock;

@RunWith(RobolectricTestRunner.class)
public class CourseActivityFreeClaimTest {

    @Test
    public void aFreeCourseIsClaimedAtOnceWithoutThePayDialog() {
        PayTestSupport.login("13700000001");
        final CourseActivity course = AppHost.launch(CourseActivity.class, new Intent().putExtra("id", "107"));
        // Waits for the course data to be shown before pressing Buy, so the press acts on a loaded
        // course.
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return course.findViewById(R.id.content).getVisibility() == View.VISIBLE;
            }
        });
        course.findViewById(R.id.buy).performClick();
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return course.findViewById(R.id.buy).getVisibility() == View.GONE;
            }
        });
        // Any dialog made during the claim, a pay dialog included, would be the latest one here.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
