/*
 * Tests the splash screen. When the home request is answered, the splash opens MainActivity with
 * catalogue tiles; when that request fails, it retries, shows the network error toast and closes
 * without starting anything. HOME is the request path the backend is told to fail, and tearDown
 * restores it so later tests see a working backend. homeRequests counts the backend's logged
 * requests for that path, and mid reads the middle text of a tile.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Request path of the home data, matched against the urlparam value in the backend's request
     * log.
     */
    private static final String HOME = "user/android20150117/gate20150403";

    @Before
    public void setUp() {
        AppHost.backend();
        GlobalData.getInstance().clearAllData();
    }

    @After
    public void tearDown() {
        AppHost.backend().setDown(HOME, false);
    }

    @Test
    public void splashOpensHomeWithCatalogueTiles() {
        StartActivity splash = AppHost.launch(StartActivity.class, null);
        AppHost.advance(8000);
        final Activity main = AppHost.follow();

        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        // The result is not asserted here; if the tiles never fill, the equality checks below fail
        // instead.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return mid(main, R.id.item2).length() > 0;
            }
        });
        assertEquals("Piano for Beginners", mid(main, R.id.item1));
        assertEquals("Simple Line Drawing for Kids", mid(main, R.id.item2));
    }

    @Test
    public void failingHomeIsRetriedThreeTimesThenTheSplashCloses() {
        AppHost.backend().setDown(HOME, true);
        // The count before launch is kept, so only this splash screen's requests are measured.
        final int before = homeRequests();
        final StartActivity splash = AppHost.launch(StartActivity.class, null);
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return splash.isFinishing();
            }
        });

        // Four requests means the first attempt plus three retries.
        assertEquals(4, homeRequests() - before);
        assertEquals(splash.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // No started activity left in the queue means the splash opened nothing after giving up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static String mid(Activity activity, int tile) {
        return ((TextView) activity.findViewById(tile).findViewById(R.id.mid)).getText().toString();
    }

    private static int homeRequests() {
        int n = 0;
        for (String line : AppHost.backend().requests()) {
            // A logged line counts when it carries "urlparam=" followed by the HOME path.
            if (line.contains("urlparam=" + HOME)) {
                n++;
            }
        }
        return n;
    }
}
