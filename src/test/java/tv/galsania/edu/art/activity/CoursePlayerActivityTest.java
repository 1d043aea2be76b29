/*
 * Runs the older course player with the extras the course page gives, prepared through the helpers
 * of CoursePlayerActivityNewTest, and drives it through AppHost's clock. start launches the player
 * and, because Robolectric gives a SurfaceView no surface, hands it a real one by hand. playedTo
 * then moves the clock until the time view reads a given time, and leave presses Back until the
 * player finishes. The tests cover the time shown, the watcher count and the progress handed back,
 * an exercise asked at its time with its saved answer, seeking with a held key, and the next-video
 * wait coming to rest.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.db.ExerciseHelper;
import tv.galsania.edu.art.dialog.DialogExerciseSingleChoice;
import tv.galsania.edu.art.player.CoursePlayerActivityNewTest;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoursePlayerActivityTest {

    @Before
    public void setUp() {
        // Fresh setup for each test, with course 101, video 10101 and shd, the ids the tests below
        // check.
        CoursePlayerActivityNewTest.freshViewer();
        CoursePlayerActivityNewTest.media("101", "10101", "shd");
    }

    @Test
    public void playsWhenStartedWithTheCoursePageExtrasAndReturnsTheProgress() {
        int watchers = AppHost.backend().watchers("101");
        final CoursePlayerActivity player = start();
        TextView time = playedTo(player, "00:03");
        // The total after the slash is ten minutes, the same length the seek test finds as a bar
        // maximum of 600000 ms.
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("/ 10:00"));
        assertEquals(watchers + 1, AppHost.backend().watchers("101"));

        leave(player);

        // The player hands back the course object under data, with the video last watched and the
        // seconds learned filled in from the play.
        StructCourse course = (StructCourse) shadowOf(player).getResultIntent().getSerializableExtra("data");
        assertEquals("10101", course.mBean.data.info.last_watch_info.vid);
        assertTrue(course.mBean.data.video_list.get(0).learn_progress >= 3);
    }

    @Test
    public void exerciseAtItsTimeAsksAndTheAnswerIsKept() {
        final StructConfig config = GlobalData.getInstance().getStructConfig();
        config.request();
        final CoursePlayerActivity player = start();
        // The player looks at the time twice a second of real time, as the clock runs here.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return ShadowDialog.getLatestDialog() instanceof DialogExerciseSingleChoice;
            }
        });
        DialogExerciseSingleChoice dialog = (DialogExerciseSingleChoice) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup options = (ViewGroup) dialog.findViewById(R.id.exercise);
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.controls);
        for (int i = 0; i < 3; i++) {
            // Option texts start at child 2 of the exercise view and their buttons at child 1 of
            // the controls, so option i is answered by button 1 + i.
            if (((TextView) options.getChildAt(2 + i)).getText().toString().endsWith("Flat on the floor")) {
                buttons.getChildAt(1 + i).performClick();
            }
        }
        dialog.findViewById(R.id.close).performClick();
        AppHost.advance(100);

        leave(player);

        // The answer is stored by course, video and exercise id, and the clicked option must have
        // been marked right.
        assertTrue(ExerciseHelper.getInstance(player).isExerciseRight("101", "10101", "1010101"));
    }

    /** Starts the player with the extras the course page gives and hands it its surface. */
    private static CoursePlayerActivity start() {
        Intent intent = CoursePlayerActivityNewTest.courseIntent("101", 0);
        intent.setClass(RuntimeEnvironment.getApplication(), CoursePlayerActivity.class);
        CoursePlayerActivity player = AppHost.launch(CoursePlayerActivity.class, intent);
        // Layout has to run first, because the surface below is sized from the view and
        // ImageReader refuses a zero width or height.
        AppHost.settle();
        surfaceCreated((SurfaceView) player.findViewById(R.id.surface));
        return player;
    }

    /** Moves the clock until the player's time view shows the given played time. */
    private static TextView playedTo(CoursePlayerActivity player, final String shown) {
        final TextView time = (TextView) player.findViewById(R.id.time);
        // Each pass also moves the clock by 100 ms on top of runUntil's 20 ms, so the played time
        // is reached sooner.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                AppHost.advance(100);
                return time.getText().toString().startsWith(shown);
            }
        });
        return time;
    }

    /**
     * Android gives a SurfaceView a valid surface once its window is shown and tells the holder's
     * callbacks; Robolectric's holder has no surface and tells no one.
     */
    private static void surfaceCreated(SurfaceView view) {
        final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // An ImageReader with two buffers gives a real Surface of the view's size for the player
        // to draw into.
        final Surface surface = ImageReader.newInstance(view.getWidth(), view.getHeight(), PixelFormat.RGBA_8888, 2).getSurface();
        SurfaceHolder holder = new SurfaceHolder() {
            public void addCallback(Callback callback) { fake.addCallback(callback); }
            public void removeCallback(Callback callback) { fake.removeCallback(callback); }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas() { return null; }
            public Canvas lockCanvas(Rect dirty) { return null; }
            public void unlockCanvasAndPost(Canvas canvas) { }
            public Rect getSurfaceFrame() { return fake.getSurfaceFrame(); }
            public Surface getSurface() { return surface; }
        };
        // Iterates over a copy, since a callback may add or remove callbacks on the list while it
        // is being told.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Back until the player leaves: a first Back hides what is shown, then it asks for a second. */
    private static void leave(Activity player) {
        // At most four Backs are pressed, and the loop stops as soon as the player is finishing,
        // so a further Back is pressed only when the one before did not end it.
        for (int i = 0; i < 4 && !player.isFinishing(); i++) {
            player.onBackPressed();
        }
        AppHost.settle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void rightHeldSoonAfterATapSeeksOnceOnRelease() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer made from here on, so the player's own one is the last in the
        // list.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        CoursePlayerActivity player = start();
        final ProgressBar bar = (ProgressBar) player.findViewById(R.id.progress);
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                // 600000 ms is the ten-minute video's length, and the bar must also hold focus
                // before keys are sent.
                return bar.getMax() == 600000 && bar.isFocused();
            }
        });
        MediaPlayer media = players.get(players.size() - 1);
        int before = media.getCurrentPosition();

        // A tap, then within 500 ms the same key held down, repeating every 100 ms.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.advance(200);
        for (int repeat = 0; repeat < 8; repeat++) {
            // Repeat counts 0 to 7 stand for a key held down, one every 100 ms of clock.
            player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
            AppHost.advance(100);
        }
        // While the key is held, the position must not have moved by even one 15 s step.
        assertTrue(media.getCurrentPosition() < before + 15000);

        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.advance(600);
        int after = media.getCurrentPosition();
        // A tap and eight repeats make nine 15 s steps, applied at release. From a start of 3000,
        // the position must end between 135000 and 141000.
        assertTrue(before + " -> " + after, after > before + 9 * 15000 - 3000 && after < before + 9 * 15000 + 3000);
    }

    @Test
    public void theNextVideoWaitStopsMovingOnceTheVideoPlays() {
        final CoursePlayerActivity player = start();
        playedTo(player, "00:01");
        View wait = player.findViewById(R.id.pre_wait);
        // ShadowRepeatingAnimator keeps endless repeat counts, so the wait view stops moving only
        // if its animation is stopped.
        float at = wait.getTranslationX();
        AppHost.advance(500);

        assertEquals(View.INVISIBLE, player.findViewById(R.id.control_pre_wait).getVisibility());
        // The same offset 500 ms later shows that the animation no longer runs.
        assertEquals(at, wait.getTranslationX(), 0f);
    }
}
