/*
 * Drives a course purchase on the "yunguan" channel through the store kit. A local StoreServer
 * serves the store, and the kit's GlobalGetUrl endpoints are pointed at it. Buying course 103
 * starts the kit's LoginActivity, whose form takes the store account and starts PurchaseActivity,
 * where the purchase is confirmed. The first purchase is left unpaid: it must toast the failure
 * and mark the store order "fail". The second is marked paid at the store before confirming: the
 * app must then add and poll a backend order whose channel status is "4".
 */
package tv.galsania.edu.art.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalroria.aios.sdk.storekit.LoginActivity;
import com.jalroria.aios.sdk.storekit.PurchaseActivity;
import com.jalroria.aios.sdk.storekit.manager.CacheManager;
import com.jalroria.aios.utils.GlobalGetUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import backend.StoreServer;
import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class DialogTopPayTest {

    /**
     * Each check advances 20 ms before asking the application for a started screen. Taking it
     * consumes it, so successive calls return screens in the order they were started.
     */
    private static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                AppHost.advance(20); // the dialog's frames lift the layout barrier
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // runUntil's result is not checked, so a timeout shows up only here as a null intent.
        assertNotNull("no screen was started", next[0]);
        return next[0];
    }

    /** Buys on the course page through the store's login screen; returns the store's purchase screen. */
    private static Activity buyToPurchaseScreen(CourseActivity course) {
        course.findViewById(R.id.buy).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The kit's login screen is reached by position inside its root layout. Children 1 and 2
        // take the account and token that addAccount registers below; child 3 submits the form.
        ViewGroup form = (ViewGroup) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("top-open-2");
        ((EditText) form.getChildAt(2)).setText("store-token");
        form.getChildAt(3).performClick();
        Intent purchase = nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        return Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
    }

    /**
     * Presses child 1 of the purchase screen's root layout, the control that confirms the
     * purchase.
     */
    private static void confirm(Activity purchase) {
        ((ViewGroup) ((ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    }

    /** Every store reply is DES-coded (TF_ENCODE: DES): the kit gets this far only by decoding them. */
    @Test
    public void storeOrderStaysUnpaidUntilMarkedPaid() throws Exception {
        // Clears all app data first, so no user is left signed in from before this test.
        GlobalData.getInstance().clearAllData();
        final BackendServer backend = AppHost.backend();
        // The store is started with the app's package name and the backend's goods for this
        // channel. Its base URL is then written into each kit endpoint below.
        StoreServer store = StoreServer.start(0, RuntimeEnvironment.getApplication().getPackageName(), backend.yunguanGoods());
        try {
            String base = store.baseUrl();
            GlobalGetUrl.uri_box_login = base + "box/login";
            GlobalGetUrl.uri_findHistory = base + "findHistory";
            GlobalGetUrl.uri_goods_getGoodsInfo = base + "goods/getGoodsInfo";
            GlobalGetUrl.uri_goods_getOid = base + "goods/getOid";
            GlobalGetUrl.uri_getGoodsPayInfo = base + "getGoodsPayInfo";
            GlobalGetUrl.uri_notifyFinish = base + "notifyFinish";
            CacheManager.instance().setBoxID(""); // a new store: the box registers again
            backend.useStore(store);
            store.addAccount("top-open-2", "store-token");
            // The channel is set before logging in, so the session and the course page both run as
            // "yunguan".
            DataStore.getInstance().setChannelString("yunguan");
            StructLogin login = new StructLogin();
            login.setLoginInfo("13900000000", "654321");
            login.request();
            // Unlike the shared login step, this waits for a session id rather than for the login
            // reply.
            AppHost.runUntil(new AppHost.Condition() {
                public boolean done() {
                    return DataStore.getInstance().getUserSessionId() != null;
                }
            });
            final CourseActivity course = AppHost.launch(CourseActivity.class, new Intent().putExtra("id", "103"));
            AppHost.settle();

            Activity purchase = buyToPurchaseScreen(course);
            // The store order id from the purchase intent, used to read that order's status at the
            // store.
            String oid = purchase.getIntent().getStringExtra("oid");
            confirm(purchase);
            final String failed = course.getString(R.string.pay_toppay_failed);
            // Advances 20 ms per check until the failure toast from this confirm appears.
            AppHost.runUntil(new AppHost.Condition() {
                public boolean done() {
                    AppHost.advance(20);
                    return failed.equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            // The unpaid order must also end as "fail" at the store.
            assertEquals("fail", store.orderStatus(oid));

            purchase = buyToPurchaseScreen(course);
            oid = purchase.getIntent().getStringExtra("oid");
            // Marked paid at the store before confirming, so this purchase reaches the backend.
            store.setPaid(oid);
            // Index of the first request after this point; only requests from this confirm on are
            // searched for the poll.
            final int seen = backend.requests().size();
            confirm(purchase);
            // Captures the numeric order id from a checkorderresult poll. If several lines match,
            // the last one wins.
            final Pattern poll = Pattern.compile("checkorderresult&id=(\\d+)");
            final String[] order = new String[1];
            AppHost.runUntil(new AppHost.Condition() {
                public boolean done() {
                    AppHost.advance(20);
                    for (String line : backend.requests().subList(seen, backend.requests().size())) {
                        Matcher m = poll.matcher(line);
                        if (m.find()) {
                            order[0] = m.group(1);
                        }
                    }
                    return order[0] != null;
                }
            });
            assertNotNull("the paid order was not added on the backend", order[0]);
            // The backend's channel status for the polled order must be "4".
            assertEquals("4", backend.channelOrderStatus(order[0]));
            // The store may already have finished the order, so either "pay" or "finish" is
            // accepted.
            assertTrue(store.orderStatus(oid).equals("pay") || store.orderStatus(oid).equals("finish"));
        } finally {
            // Stopped in finally so the store server does not outlive a failed run.
            store.stop();
        }
    }
}
