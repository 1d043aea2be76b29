package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogDownload;
import tv.galsania.edu.art.dialog.DialogIntro;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.dialog.DialogSelectParts;
import tv.galsania.edu.art.player.CoursePlayerActivityNew;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CourseActivityTest {

    static final String DETAIL = "user/tv20150117/coursedetail20150212";

    @Before
    public void setUp() {
        GlobalData.getInstance().clearAllData();
        // Without a session each test starts logged out, and tests that need a user log in
        // themselves.
        DataStore.getInstance().clearUserSessionId();
        AppHost.backend();
    }

    @After
    public void tearDown() {
        // The backend is started once and shared by all tests, so a path taken down must be
        // brought back up or later tests would see failures.
        AppHost.backend().setDown(DETAIL, false);
    }

    @Test
    public void homeTileOpensItsCourseWithIntroAndRelatedCourses() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // Waits for the tile's text, so that focusing it acts on a tile that has been filled.
        Ui.waitFor(main.findViewById(R.id.item3), "Left:");
        main.findViewById(R.id.item3).requestFocus();
        Ui.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        CourseActivity course = (CourseActivity) AppHost.follow();
        View content = course.findViewById(R.id.content);
        Ui.waitFor(content, "Ms Wang");
        Ui.waitFor(course.findViewById(R.id.title), "Piano Scales and Arpeggios");
        Ui.waitFor(content, "¥199");
        Ui.waitFor(content, "¥159.2");

        course.findViewById(R.id.intro_area).requestFocus();
        Ui.press(course, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof DialogIntro && intro.isShowing());
        Ui.waitFor(intro.getWindow().getDecorView(), "Major and minor scales");
        intro.dismiss();

        RecyclerView relative = (RecyclerView) course.findViewById(R.id.relative);
        // The related list must show three courses, and the first one opens Piano for Beginners.
        assertEquals(3, relative.getChildCount());
        relative.getChildAt(0).requestFocus();
        Ui.press(course, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity next = AppHost.follow();
        Ui.waitFor(next.findViewById(R.id.title), "Piano for Beginners");
        Ui.waitFor(next.findViewById(R.id.content), "¥99");
    }

    @Test
    public void favouriteTogglesAndSurvivesReopening() {
        PayTestSupport.login("13800000000");

        CourseActivity course = open("101");
        press(course, R.id.favourite);
        assertFavourite(course, true);
        // A second page opened for the same course must show the favourite that was set on the
        // first.
        course.finish();

        course = open("101");
        assertFavourite(course, true);
        press(course, R.id.favourite);
        assertFavourite(course, false);
    }

    @Test
    public void favouriteWhileLoggedOutAsksForLoginFirst() {
        CourseActivity course = open("101");
        press(course, R.id.favourite);
        // Read at once with no wait on the clock, since the login screen is started by the press
        // itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The log of requests the backend received must hold no collect call, so nothing was sent
        // while logged out.
        assertFalse(AppHost.backend().requests().toString().contains("collection/tv/collectcourse"));
    }

    @Test
    public void episodePickerIsWorkedWithTheRemote() {
        PayTestSupport.login("13800000000");
        CourseActivity course = open("101");
        press(course, R.id.play);
        Dialog parts = ShadowDialog.getLatestDialog();
        assertTrue(parts instanceof DialogSelectParts && parts.isShowing());
        // The picker hands focus to an episode once its page has settled.
        AppHost.advance(1000);
        // Down moves focus from the first episode to the second, so the player is started with
        // index 1, counted from zero.
        Ui.press(parts.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(parts.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CoursePlayerActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("index", -1));
    }

    @Test
    public void failedCourseRequestShowsTheErrorState() {
        AppHost.backend().setDown(DETAIL, true);
        CourseActivity course = AppHost.launch(CourseActivity.class, intent("101"));
        // The loading view takes the network error text in place of the course content.
        Ui.waitFor(course.findViewById(R.id.loading), course.getString(R.string.error_network));
        assertFalse(course.findViewById(R.id.content).getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadLabelOffersTheAppAndOpensTheInstaller() {
        CourseActivity course = open("102");
        // Focus alone, with no key press, brings up the download dialog for course 102.
        course.findViewById(R.id.download).requestFocus();
        AppHost.advance(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogDownload && dialog.isShowing());
        AppHost.advance(100);
        dialog.findViewById(R.id.download).requestFocus();
        Ui.press(dialog.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        // Pressing the dialog's download button closes the dialog before the installer is started.
        assertFalse(dialog.isShowing());
        Intent started = AppHost.nextStarted();
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The installer's data points at a file that must already have content, so the package
        // file was written before the installer was started.
        assertTrue(new File(started.getData().getPath()).length() > 0);
    }

    private static Intent intent(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    private static CourseActivity open(String id) {
        CourseActivity course = AppHost.launch(CourseActivity.class, intent(id));
        // Waits until the content shows a price sign, taken here as the sign that course data has
        // been drawn.
        Ui.waitFor(course.findViewById(R.id.content), "¥");
        return course;
    }

    private static void press(Activity activity, int id) {
        activity.findViewById(id).requestFocus();
        Ui.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static void assertFavourite(final CourseActivity course, final boolean favourite) {
        // The backend changes first, so the wait is on it; settle then gives the page time to set
        // its icon from the reply.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return AppHost.backend().isFavourite("13800000000", "101") == favourite;
            }
        });
        AppHost.settle();
        assertEquals(favourite, AppHost.backend().isFavourite("13800000000", "101"));
        ImageView icon = (ImageView) course.findViewById(R.id.favourite);
        // A favourite course shows the remove icon, ic_course_favourite_del; otherwise the page
        // shows the plain one.
        assertEquals(favourite ? R.drawable.ic_course_favourite_del : R.drawable.ic_course_favourite,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
