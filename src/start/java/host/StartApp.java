/*
 * The start command (see README): launches the app from its launcher activity under Robolectric, with the
 * backend stand-in behind it, on a TV-sized landscape screen, and saves a PNG of each screen it reaches.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.galsania.edu.art.activity.StartActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.backend();
        Activity splash = AppHost.launch(StartActivity.class, null);
        System.out.println("screen: " + AppHost.screenshot(splash, "1-start").getAbsolutePath());
        // Moves the app clock 8 s at once so the splash's timed step can fall due. follow() then
        // still waits up to 20 s.
        AppHost.advance(8000);
        Activity main = AppHost.follow();
        if (main == null) {
            throw new AssertionError("the splash opened no screen");
        }
        // Lets the main screen's first requests answer and draw before the second screenshot.
        AppHost.settle();
        System.out.println("reached " + main.getClass().getName());
        System.out.println("screen: " + AppHost.screenshot(main, "2-" + main.getClass().getSimpleName()).getAbsolutePath());
    }
}
