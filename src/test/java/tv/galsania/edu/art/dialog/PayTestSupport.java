/*
 * Shared steps of the payment tests: a fresh process with a signed-in user, and waiting for the
 * backend stand-in to have served a request.
 */
package tv.galsania.edu.art.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Printer;
import android.view.View;
import android.widget.TextView;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.PersonalActivity;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.util.GlobalData;

import static org.robolectric.Shadows.shadowOf;

public final class PayTestSupport {

    private PayTestSupport() {
    }

    /** Starts as a fresh process would and signs the user in with the catalogue's password. */
    public static void login(String phone) {
        // Makes sure the backend exists before the login request goes out.
        AppHost.backend();
        // Clears the previous test's user and session.
        GlobalData.getInstance().clearAllData();
        final StructLogin login = new StructLogin();
        login.setLoginInfo(phone, "123456");
        login.request();
        // runUntil gives false when the condition never held; this turns that into a failure that
        // names the phone.
        if (!AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return login.isNew();
            }
        })) {
            throw new AssertionError("login failed for " + phone);
        }
    }

    /** Runs the app, its clock moving on, until the condition holds. */
    public static void awaitClock(AppHost.Condition condition) {
        if (!AppHost.runUntil(condition)) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** Waits until the view shows, as a QR code does once its image has loaded. */
    public static void awaitShown(final android.app.Dialog dialog, final int id) {
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return dialog.findViewById(id).getVisibility() == android.view.View.VISIBLE;
            }
        });
    }

    /** Opens the personal centre on its profile tab, with the user's balances shown. */
    public static PersonalActivity openProfile() {
        final PersonalActivity personal = AppHost.launch(PersonalActivity.class, null);
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                // Both the user detail and a non-empty balance text are needed; either alone is
                // too early.
                return GlobalData.getInstance().getUserDetail().isNew()
                        && ((TextView) personal.findViewById(R.id.info_balance)).getText().length() > 0;
            }
        });
        AppHost.settle();
        return personal;
    }

    /** Waits until the text view shows the text. */
    public static void awaitText(final android.app.Activity activity, final int id, final String text) {
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                // Matches by containment, so a label around the value passes, and "5" would also
                // hold for "50".
                return ((TextView) activity.findViewById(id)).getText().toString().contains(text);
            }
        });
    }

    /** Waits until the dialog has closed. */
    public static void awaitClosed(final android.app.Dialog dialog) {
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return !dialog.isShowing();
            }
        });
    }

    /** How many requests for the urlparam the stand-in has served so far. */
    public static int served(String urlparam) {
        int n = 0;
        for (String line : AppHost.backend().requests()) {
            // The urlparam must be followed by "&" or a space, so "a/b" does not count requests
            // for "a/bc".
            if (line.contains("urlparam=" + urlparam + "&") || line.contains("urlparam=" + urlparam + " ")) {
                n++;
            }
        }
        return n;
    }

    /** How many runnables of the class (its inner classes) wait on the main thread's queue. */
    public static int queued(Class<?> owner) {
        // Looper dump lines name each callback's class; inner classes are named Owner$..., so this
        // counts the anonymous and nested runnables of owner.
        final String callback = "callback=" + owner.getName() + "$";
        final int[] n = {0};
        Looper.getMainLooper().dump(new Printer() {
            @Override
            public void println(String line) {
                if (line.contains(callback)) {
                    n[0]++;
                }
            }
        }, "");
        return n[0];
    }

    /**
     * With both QR codes of the dialog shown: after the first wait, each 2 s round asks the stand-in
     * about each of the two orders once, and one poll stays queued for the next round.
     */
    public static void assertEachRoundQueriesBothOrdersOnce(String check, long firstWait, Class<?> dialog) {
        // With q queries before: after the first wait, more than q + 1 means two queries, one per
        // order. Round r needs more than q + 2r + 1, so round 4 ends at q + 10 or more.
        int queries = served(check);
        AppHost.advance(firstWait);
        awaitServed(check, queries + 1);
        for (int round = 1; round <= 4; round++) {
            AppHost.advance(2000);
            awaitServed(check, queries + 2 * round + 1);
        }
        // Exactly one runnable of the dialog stays queued; two would mean the polls are piling up.
        org.junit.Assert.assertEquals("one poll queued for the next round", 1, queued(dialog));
    }

    /** Runs the app until the stand-in has served more than count requests for the urlparam. */
    public static void awaitServed(final String urlparam, final int count) {
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return served(urlparam) > count;
            }
        });
        // Settles so the app handles the reply before the caller checks.
        AppHost.settle();
    }

    /** Waits for the screen the host starts for a result, such as the Dangbei pay screen. */
    public static Intent startedForResult(final Activity host) {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                started[0] = shadowOf(host).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        // The intent of the first screen started for a result.
        return started[0].intent;
    }

    /** The Dangbei pay screen answers the host; when paid, Dangbei's server has reported the order first. */
    public static void payAtDangbei(Activity host, Intent pay, boolean paid) {
        if (paid) {
            // The order is reported paid on the backend before the pay screen answers, so the
            // app's check finds it paid.
            AppHost.backend().dangbeiNotify(pay.getStringExtra("order"));
            DangBeiPayActivity.setNextResultPaid(true);
        }
        Activity sdk = Robolectric.buildActivity(DangBeiPayActivity.class, pay).setup().get();
        // Hands the pay screen's result code and intent back to the host, as onActivityResult
        // would get them.
        shadowOf(host).receiveResult(pay, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
    }

    /**
     * Draws the window frame by frame, as a TV does, until the pager is at rest on the page: the
     * pager scrolls to a page only as it is drawn.
     */
    public static void drawUntilAtRest(Activity activity, final int page) {
        final View decor = activity.getWindow().getDecorView();
        final ViewPager pages = (ViewPager) activity.findViewById(R.id.pages);
        // The decor must be laid out already; createBitmap throws on a zero width or height.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                decor.draw(canvas);
                // At rest means scrollX equals page × (width + margin), e.g. page 2, width 1280,
                // margin 0: 2560.
                return pages.getCurrentItem() == page && pages.getScrollX() == page * (pages.getWidth() + pages.getPageMargin());
            }
        });
    }
}
