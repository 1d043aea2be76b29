/*
 * Robolectric tests of the older CoursePlayerActivity that reuse CoursePlayerActivityNewTest's
 * helpers. Each test builds the Intent from the course page with courseIntent, then retargets it
 * with setClass before launching. setUp registers only the "shd" media of episode 10101, and the
 * clarity test adds "hd" itself.
 */
package tv.galsania.edu.art.player;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CoursePlayerActivityTest {

    @Before
    public void setUp() {
        CoursePlayerActivityNewTest.freshViewer();
        CoursePlayerActivityNewTest.media("101", "10101", "shd");
    }

    @Test
    public void playsOnVideoViewFromTheCoursePageSeekExtra() {
        Intent intent = CoursePlayerActivityNewTest.courseIntent("101", 0);
        intent.setClass(RuntimeEnvironment.getApplication(), CoursePlayerActivity.class);
        // Starts at 60000 ms. After a further 2000 ms the position is at least 62000, so the time
        // text begins "01:0" out of 10:00.
        intent.putExtra("seek", 60000);
        final CoursePlayerActivity player = AppHost.launch(CoursePlayerActivity.class, intent);
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                AppHost.advance(100);
                return player.videoView.isPlaying();
            }
        });
        AppHost.advance(2000);

        assertTrue(player.videoView.getCurrentPosition() >= 62000);
        String time = ((TextView) player.findViewById(R.id.time)).getText().toString();
        assertTrue(time, time.startsWith("01:0") && time.endsWith("/ 10:00"));
    }

    @Test
    public void aViewerWhoLoggedOutIsSentToLoginInsteadOfPlayingANeedLoginEpisode() {
        PayTestSupport.login("13800000000");
        Intent intent = CoursePlayerActivityNewTest.courseIntent("101", 1);
        // Discards the start made from the course page, so the later nextStarted returns what the
        // player starts.
        AppHost.nextStarted();
        intent.setClass(RuntimeEnvironment.getApplication(), CoursePlayerActivity.class);
        GlobalData.getInstance().getStructLogout().request();

        CoursePlayerActivity player = AppHost.launch(CoursePlayerActivity.class, intent);

        assertTrue(player.isFinishing());
        // This player sends the viewer to LoginActivity, while CoursePlayerActivityNew uses
        // LoginActivity2.
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void switchingClarityContinuesWhereTheVideoWas() {
        CoursePlayerActivityNewTest.media("101", "10101", "hd");
        Intent intent = CoursePlayerActivityNewTest.courseIntent("101", 0);
        intent.setClass(RuntimeEnvironment.getApplication(), CoursePlayerActivity.class);
        final CoursePlayerActivity player = AppHost.launch(CoursePlayerActivity.class, intent);
        // The same condition serves both waits, advancing 100 ms per check until the video plays.
        AppHost.Condition playing = new AppHost.Condition() {
            @Override
            public boolean done() {
                AppHost.advance(100);
                return player.videoView.isPlaying();
            }
        };
        AppHost.runUntil(playing);
        AppHost.advance(5000);
        int at = player.videoView.getCurrentPosition();

        ((ListView) player.findViewById(R.id.list_clarity)).performItemClick(null, 1, 1);
        AppHost.runUntil(playing);

        assertEquals("hd", DataStore.getInstance().getClarity());
        // After switching to item 1 ("hd"), playback continues at or past the earlier position.
        assertTrue(player.videoView.getCurrentPosition() >= at);
    }
}
