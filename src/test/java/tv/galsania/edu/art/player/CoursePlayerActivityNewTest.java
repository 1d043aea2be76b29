/*
 * Robolectric tests of CoursePlayerActivityNew on a 1280x720 landscape TV configuration, reaching
 * the player the way a user does from the course page. setUp resets the viewer and enables
 * barrages. It also records every MediaPlayer created, so current() names the latest, and
 * registers ten-minute media for two episodes in three clarities. courseIntent launches
 * CourseActivity, clicks play until the episode dialog shows, clicks a row and returns the Intent
 * that was started without consuming it; pickEpisode then follows that Intent. The playing helper
 * advances the clock in 100 ms steps until the video plays, and drag and press inject touch and
 * key input. freshViewer, media and courseIntent are public static so CoursePlayerActivityTest
 * reuses them.
 */
package tv.galsania.edu.art.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.activity.LoginActivity2;
import tv.galsania.edu.art.activity.PlayerGuideActivity;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.DialogSelectParts;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.struct.impl.StructAddPlayTime;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CoursePlayerActivityNewTest {

    /**
     * Filled by the create listener in creation order. After a clarity switch or a move to the
     * next episode, the last entry is the player now in use.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** A fresh process with an anonymous viewer who has seen the player guide and watches in "shd". */
    public static void freshViewer() {
        AppHost.backend();
        GlobalData.getInstance().clearAllData();
        DataStore.getInstance().clearUserSessionId();
        DataStore.getInstance().setHasPlayerGuide();
        // "shd" is the clarity whose URL the first test expects the player to load.
        DataStore.getInstance().setClarity("shd");
    }

    @Before
    public void setUp() {
        freshViewer();
        // Barrages are switched on for every test; the xiaomi test then sets a channel that hides
        // them.
        DataStore.getInstance().setBarrageStatus(true);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // All three clarities are registered so that a switch from "shd" to "hd" finds playable
        // media. Episode 10101 belongs to course 101 and 10202 to course 102.
        for (String clarity : new String[]{"sd", "hd", "shd"}) {
            media("101", "10101", clarity);
            media("102", "10202", clarity);
        }
    }

    /** Registers the media of an episode's clarity URL with the stand-in MediaPlayer. */
    public static String media(String tvid, String vid, String clarity) {
        String url = AppHost.backend().videoUrl(tvid, vid, clarity);
        // MediaInfo takes a duration of 600000 ms, which is the 10:00 shown in the time text, and
        // a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return url;
    }

    @Test
    public void freeEpisodePlaysFromTheCoursePageWithItsController() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);
        final TextView time = (TextView) player.findViewById(R.id.time);

        // The total part of the time text is the 600000 ms duration formatted as 10:00.
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("/ 10:00"));
        String before = time.getText().toString();
        AppHost.advance(2000);
        assertNotEquals(before, time.getText().toString());
        assertTrue(player.videoView.getCurrentPosition() >= 2000);
        assertEquals(DataSource.toDataSource(AppHost.backend().videoUrl("101", "10101", "shd")), current().getDataSource());
    }

    @Test
    public void paidEpisodeOfAnUnpaidCourseOpensTheBuyPathAndNeverPlays() {
        PayTestSupport.login("13800000000");
        Activity next = pickEpisode("102", 1);

        // The paid episode starts no activity, so pickEpisode returns null and only the pay dialog
        // is shown.
        assertNull(next);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogPay);

        // No request for the video URL of course 102 may have been sent at any point.
        for (String request : AppHost.backend().requests()) {
            assertFalse(request, request.contains("urlparam=user/tv/video&tvid=102"));
        }
    }

    @Test
    public void switchingClarityReloadsTheOtherUrl() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);
        ListView clarities = (ListView) player.findViewById(R.id.list_clarity);
        AppHost.advance(5000);
        int at = player.videoView.getCurrentPosition();

        // Item 1 of the clarity list selects "hd", as the next assertions confirm.
        clarities.performItemClick(null, 1, 1);
        playing(player);

        assertEquals("hd", DataStore.getInstance().getClarity());
        assertEquals(DataSource.toDataSource(AppHost.backend().videoUrl("101", "10101", "hd")), current().getDataSource());
        // The new URL resumes at or after the old position instead of restarting from zero.
        assertTrue(player.videoView.getCurrentPosition() >= at);
    }

    @Test
    public void episodeBarragesAreLoadedIntoTheDanmakuView() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);
        final DanmakuSurfaceView danmaku = (DanmakuSurfaceView) player.findViewById(R.id.danmaku);
        // Each check advances the clock 100 ms until at least one barrage has been loaded.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                AppHost.advance(100);
                return danmaku.getDanmakus().size() > 0;
            }
        });
        assertEquals("Back straight!", danmaku.getDanmakus().get(0).text);
    }

    @Test
    public void barrageSentFromAPhoneIsShownAndPosted() throws Exception {
        // The HttpServer service receives the phone's post. It is destroyed in finally so that a
        // failed assertion does not leave it running.
        ServiceController<HttpServer> server = Robolectric.buildService(HttpServer.class).create();
        try {
            final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
            playing(player);
            final DanmakuSurfaceView danmaku = (DanmakuSurfaceView) player.findViewById(R.id.danmaku);
            // Waits for the episode's two stored barrages first, so the phone's barrage becomes
            // the third, at index 2.
            AppHost.runUntil(new AppHost.Condition() {
                @Override
                public boolean done() {
                    return danmaku.getDanmakus().size() == 2;
                }
            });

            // The URL is read back from the QR image, and the barrage text is URL-encoded into the
            // form body.
            String url = Phone.scan((ImageView) player.findViewById(R.id.qr_code));
            Phone.open(url, "barrage=" + URLEncoder.encode("Nice hands", "UTF-8"));
            AppHost.runUntil(new AppHost.Condition() {
                @Override
                public boolean done() {
                    return danmaku.getDanmakus().size() == 3;
                }
            });

            assertEquals("Nice hands", danmaku.getDanmakus().get(2).text);
            // The post to the backend arrives asynchronously. runUntil returns whether the
            // condition was met, and the assertion fails if it was not.
            assertTrue(AppHost.runUntil(new AppHost.Condition() {
                @Override
                public boolean done() {
                    return AppHost.backend().barrages("10101").size() == 3;
                }
            }));
            // Only the text after the last colon is checked; the prefix stored before it is not.
            assertTrue(AppHost.backend().barrages("10101").get(2).endsWith(":Nice hands"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void xiaomiChannelPlaysWithoutDanmaku() {
        DataStore.getInstance().setChannelString("xiaomi");
        // The request count is taken first so that only requests made during this playback are
        // checked for a barrage fetch.
        int before = AppHost.backend().requests().size();
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);
        AppHost.advance(2000);

        assertEquals(View.GONE, player.findViewById(R.id.tools_barrage).getVisibility());
        assertTrue(((DanmakuSurfaceView) player.findViewById(R.id.danmaku)).getDanmakus().isEmpty());
        List<String> requests = AppHost.backend().requests();
        for (String request : requests.subList(before, requests.size())) {
            assertFalse(request, request.contains("urlparam=barrage/index/get"));
        }
    }

    @Test
    public void resumesAtTheCoursePageSeekAndTheNextEpisodePlaysFromItsStart() {
        PayTestSupport.login("13800000000");
        media("101", "10102", "shd");
        Intent intent = courseIntent("101", 0);
        // A seek of 590000 ms starts 10 s before the 600000 ms end, so the episode runs out
        // quickly.
        intent.putExtra("seek", 590000);
        final CoursePlayerActivityNew player = AppHost.launch(CoursePlayerActivityNew.class, intent);
        playing(player);
        assertTrue(player.videoView.getCurrentPosition() >= 590000);
        final DataSource next = DataSource.toDataSource(AppHost.backend().videoUrl("101", "10102", "shd"));

        // Each check advances 10000 ms until the player has moved to episode 10102's URL and is
        // playing. A position under 590000 then shows the next episode started from its beginning,
        // and the activity stays open.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                AppHost.advance(10000);
                return next.equals(current().getDataSource()) && player.videoView.isPlaying();
            }
        });

        assertEquals(next, current().getDataSource());
        assertTrue(player.videoView.isPlaying());
        assertTrue(player.videoView.getCurrentPosition() < 590000);
        assertFalse(player.isFinishing());
    }

    @Test
    public void theCoursePageResumesAnEpisodeTenSecondsBeforeItsReportedPosition() {
        PayTestSupport.login("13700000002");
        // The served count is taken before reporting, so awaitServed waits for exactly this one
        // more report.
        int reports = PayTestSupport.served("user/tv/updatewatchtime");
        new StructAddPlayTime("101", "10102", 660, 300, 300).request();
        PayTestSupport.awaitServed("user/tv/updatewatchtime", reports);
        media("101", "10102", "shd");

        // The expected seek of 290000 is ten seconds before a reported position of 300 s (300000 −
        // 10000).
        assertEquals(290000, courseIntent("101", 1).getIntExtra("seek", -1));
        // Starts the Intent that courseIntent left pending.
        CoursePlayerActivityNew player = (CoursePlayerActivityNew) AppHost.follow();
        playing(player);
        assertTrue(player.videoView.getCurrentPosition() >= 290000);
    }

    @Test
    public void firstRunOpensThePlayerGuideThatAKeyCloses() {
        // Removing the stored version undoes freshViewer's setHasPlayerGuide, so the guide is
        // needed again.
        RuntimeEnvironment.getApplication().getSharedPreferences("player", 0).edit().remove("player_guide_version").commit();
        assertTrue(DataStore.getInstance().needPlayerGuide());
        pickEpisode("101", 0);

        Activity guide = AppHost.follow();
        assertTrue(guide instanceof PlayerGuideActivity);
        // A single ACTION_DOWN of DPAD_CENTER is enough to close the guide.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));

        assertTrue(guide.isFinishing());
        assertFalse(DataStore.getInstance().needPlayerGuide());
    }

    @Test
    public void dpadCenterPausesAndRightSeeksForward() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);

        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.videoView.isPlaying());
        assertEquals(View.VISIBLE, player.mediaController.findViewById(R.id.state).getVisibility());

        int before = player.videoView.getCurrentPosition();
        // The video is paused, so the position changes only by the seek. One right press moves it
        // exactly 15000 ms once 500 ms have passed.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.advance(500);
        assertEquals(before + 15000, player.videoView.getCurrentPosition());
    }

    /**
     * Sends a down and then an up event, then gives handlers 100 ms to run.
     */
    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AppHost.advance(100);
    }

    /** Opens the course page, picks an episode in its episode dialog and follows what that opens. */
    private static Activity pickEpisode(String tvid, int index) {
        // courseIntent returns null when the pick started nothing. In that case nothing is
        // followed and null is returned.
        return courseIntent(tvid, index) == null ? null : AppHost.follow();
    }

    /** Picks an episode on the course page as a user would; returns the Intent it starts, if any. */
    public static Intent courseIntent(String tvid, final int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class);
        intent.putExtra("id", tvid);
        intent.putExtra("title", "course");
        final Activity course = AppHost.launch(CourseActivity.class, intent);
        // The play click is repeated every 100 ms until the episode dialog is the latest dialog.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                course.findViewById(R.id.play).performClick();
                AppHost.advance(100);
                return ShadowDialog.getLatestDialog() instanceof DialogSelectParts;
            }
        });
        final Dialog parts = ShadowDialog.getLatestDialog();
        final RecyclerView list = (RecyclerView) parts.findViewById(R.id.list);
        // findViewHolderForAdapterPosition returns null until the row is bound, so the click waits
        // for it.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return list.findViewHolderForAdapterPosition(index) != null;
            }
        });
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppHost.advance(500);
        // peek leaves the started Intent in place for AppHost.follow, and returns null when
        // nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static void playing(final CoursePlayerActivityNew player) {
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                AppHost.advance(100);
                return player.videoView.isPlaying();
            }
        });
        // runUntil can return without the condition being met, so playback is asserted here.
        assertTrue(player.videoView.isPlaying());
    }

    private ShadowMediaPlayer current() {
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void remoteKeysPressedBeforeTheVideoArrivesDoNotCloseThePlayer() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);

        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        press(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        playing(player);

        // The position must stay under one 15000 ms seek step.
        assertTrue(player.videoView.getCurrentPosition() < 15000);
    }

    @Test
    public void theWaitingDotStopsOnceTheVideoPlays() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);
        View dot = player.findViewById(R.id.pre_wait);
        AppHost.advance(100);

        // The dot is sampled 100 ms after playback starts. It must not move over the next 700 ms.
        float at = dot.getTranslationX();
        AppHost.advance(700);
        assertEquals(at, dot.getTranslationX(), 0f);
    }

    @Test
    public void aDragAcrossTheMiddleSeeksOneStep() {
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);
        int before = player.videoView.getCurrentPosition();

        // A 512 px horizontal drag at mid-height, from x 640 to 1152, is expected to move playback
        // by 60 s, with up to 1 s of slack.
        drag(player, 640, 640 + 512, 500, 500);

        int after = player.videoView.getCurrentPosition();
        assertTrue(before + " -> " + after, after >= before + 60000 && after < before + 61000);
    }

    @Test
    public void aBrightnessDragAfterATapStartsFromTheScreenBrightness() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 128);
        final CoursePlayerActivityNew player = (CoursePlayerActivityNew) pickEpisode("101", 0);
        playing(player);

        // A zero-length tap at the centre comes first, then a 144 px upward drag at x 100. With
        // brightness 128 the expected value is 128/255 + 0.2, about 0.702.
        drag(player, 640, 640, 500, 500);
        drag(player, 100, 100, 500, 500 - 144);

        assertEquals(128 / 255f + 0.2f, player.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    /** Touches the screen at (x0, y0), moves to (x1, y1) in ten steps 20 ms apart and lifts. */
    private static void drag(Activity activity, float x0, float x1, float y0, float y1) {
        // Event times come from uptime, with ACTION_UP at down + 220. Move i lands at i/10 of the
        // way; for x from 640 to 1152, move 5 is at x 896.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            AppHost.advance(20);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHost.advance(100);
    }

    @Test
    public void aViewerWhoLoggedOutIsSentToLoginInsteadOfPlayingANeedLoginEpisode() {
        PayTestSupport.login("13800000000");
        // The Intent is built while logged in. nextStarted then consumes that pending start, so
        // the call after launch returns only what the player itself starts after the logout.
        Intent intent = courseIntent("101", 1);
        AppHost.nextStarted();
        GlobalData.getInstance().getStructLogout().request();

        CoursePlayerActivityNew player = AppHost.launch(CoursePlayerActivityNew.class, intent);

        assertTrue(player.isFinishing());
        assertEquals(LoginActivity2.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
