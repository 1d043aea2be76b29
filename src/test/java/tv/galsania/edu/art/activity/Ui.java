package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import tv.galsania.edu.art.service.CountDownService;

import static org.robolectric.Shadows.shadowOf;

/** What a viewer of the screen does in these tests: presses remote keys and reads the texts shown. */
public class Ui {

    /** Presses and releases a remote key on the activity's window, then lets the app run. */
    public static void press(Activity activity, int keyCode) {
        press(activity.getWindow(), keyCode);
    }

    /**
     * Hands the key to the window's views; an arrow that no view takes moves focus as the input
     * system does (focusSearch from the focused view), as a remote does on a TV.
     */
    static void press(Window window, int keyCode) {
        // Down and up are sent 50 ms apart; the key counts as handled if either was taken.
        boolean handled = window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        AppHost.advance(50);
        handled |= window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Focus is read after the release, since a view may have moved it.
        View focused = window.getDecorView().findFocus();
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        // The fallback runs only for an arrow key no view took while something has focus.
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        // Lets the app's posted work run for 400 ms before the caller looks at the screen.
        AppHost.advance(400);
    }

    /** Binds CountDownService as Android would; Robolectric hands a bound activity no binder of its own. */
    static void bindCountDownService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service; the binder it returns is handed to every bind of this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CountDownService.class),
                Robolectric.setupService(CountDownService.class).onBind(null));
    }

    /** The first shown TextView under root whose text contains the given text, or null. */
    static TextView find(View root, String text) {
        // A root that is not VISIBLE hides its whole subtree from the search.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches on contains, depth first, in child order.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until root shows the text; fails if it never does. */
    static TextView waitFor(final View root, final String text) {
        // The result is not used; the search below throws if the text never appeared.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                if (find(root, text) != null) {
                    return true;
                }
                // Some replies are handed on only as the app's clock moves.
                AppHost.advance(50);
                return false;
            }
        });
        // The condition keeps nothing, so the view is looked up again.
        TextView found = find(root, text);
        if (found == null) {
            throw new AssertionError("not shown: " + text);
        }
        return found;
    }
}
