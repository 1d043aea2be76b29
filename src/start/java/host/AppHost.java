/*
 * The host's part, standing in for Android under Robolectric: starts the backend stand-in, launches
 * activities as Android launches them, follows the activity each one starts, lets the main looper and the
 * app's background requests run, and saves what a screen shows as a PNG. Used by StartApp and the tests.
 */
package host;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;
import tv.galsania.edu.art.util.HttpUtil;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /**
     * An address without an explicit port gives -1 here, and a missing edu.base.url property fails
     * class initialisation, so every test using AppHost fails at once.
     */
    public static final int PORT = java.net.URI.create(System.getProperty("edu.base.url")).getPort();
    private static BackendServer backend;

    /** Starts the backend stand-in once at the address that edu.base.url names (see pom.xml). */
    public static BackendServer backend() {
        // Not synchronized. Started once per class load; later calls return the same server, so
        // backend state carries from one test to the next.
        if (backend == null) {
            // Runs before the server starts and before any request, so no request ever goes
            // through the shared-context steps removed below.
            readOwnConnection();
            try {
                backend = BackendServer.start(PORT);
            } catch (java.io.IOException e) {
                // Wrapped unchecked, for example when the port is already taken, so callers and
                // tests need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /**
     * loopj hands all requests one shared HttpContext. httpclient 4.5, which stands in here for Android's
     * own HttpClient, reads the connection from that context in its proxy-auth and user-token steps, and
     * may get another request's connection, already released: the request then fails at random. There is
     * no proxy, and plain HTTP has no user token, so those two steps are left out.
     */
    private static void readOwnConnection() {
        // The cast holds only while loopj's client is an AbstractHttpClient; any other client type
        // fails here with ClassCastException.
        AbstractHttpClient client = (AbstractHttpClient) HttpUtil.getClient().getHttpClient();
        client.removeRequestInterceptorByClass(RequestProxyAuthentication.class);
        client.setUserTokenHandler(new UserTokenHandler() {
            @Override
            public Object getUserToken(HttpContext context) {
                // A null token leaves the connection tied to no user, which is what plain HTTP
                // without authentication yields anyway.
                return null;
            }
        });
    }

    public interface Condition {
        boolean done();
    }

    /**
     * Runs the main looper, its clock moving on with real time and background threads given time, until
     * the condition holds or 20 s pass.
     */
    public static boolean runUntil(Condition condition) {
        // The 20 s limit is wall-clock time, not app time. A condition that never holds costs the
        // full 20 s and returns false, and callers that ignore the result must assert afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            advance(20);
            // Checked after advancing, so work that fell due in these 20 ms has run before the
            // check.
            if (condition.done()) {
                return true;
            }
            // This pause gives background threads roughly the same 20 ms the app clock just moved,
            // so the two stay close.
            sleep(20);
        }
        return false;
    }

    /** Lets the app's clock move on, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Ten rounds of 30 ms move the app clock about 300 ms and give background requests about 300
     * ms of real time to answer and post back.
     */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            advance(30);
            sleep(30);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Animations run at normal speed, as on a TV whose animations are not switched off.
        ValueAnimator.setDurationScale(1f);
        // Frames come as the clock moves on, not all at once: endless animations keep going.
        ShadowChoreographer.setPaused(true);
        // A TV has no touch screen: the focused control shows.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setup() runs create, start, postCreate, resume and makes the window visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the frame and layout that the first resume posts.
        advance(20);
        return activity;
    }

    /** Waits for the Intent of the next activity the app starts, or returns null. */
    public static Intent nextStarted() {
        // A one-element array, because the anonymous Condition can only capture final locals.
        final Intent[] next = new Intent[1];
        runUntil(new Condition() {
            @Override
            public boolean done() {
                // getNextStartedActivity removes the Intent from the queue, so each started
                // activity is returned once only.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits for the next activity the app starts and launches it as Android would, or returns null. */
    public static Activity follow() {
        Intent next = nextStarted();
        if (next == null) {
            return null;
        }
        try {
            // Needs an explicit component. An Intent resolved only by action has none, and this
            // line then throws NullPointerException.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png and returns the file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Lets pending layout run first. A decor with zero width or height makes createBitmap
        // throw IllegalArgumentException.
        advance(20);
        int width = decor.getWidth();
        int height = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller. The wait still goes on.
            Thread.currentThread().interrupt();
        }
    }
}
