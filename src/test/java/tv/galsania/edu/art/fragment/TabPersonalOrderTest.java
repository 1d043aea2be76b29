/*
 * Robolectric tests that repay an unpaid order from the personal centre's orders tab, once through
 * the Alipay code in DialogPay and once through the Dangbei pay activity. Each test logs in, then
 * creates the unpaid order with unpaidOrder, then opens the tab with openOrders. It then reads the
 * order's row through firstRow. The simulated clock is moved only through awaitClock and AppHost
 * calls, so each wait polls a condition rather than sleeping. The paid state comes from the test
 * backend marking the order or from the Dangbei result, after which the row is read again.
 */
package tv.galsania.edu.art.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.PersonalActivity;
import tv.galsania.edu.art.activity.Ui;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.LoadingDialog;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.util.DataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClock;

@RunWith(RobolectricTestRunner.class)
public class TabPersonalOrderTest {

    /**
     * Scans every fragment of the activity for a TabPersonalOrder whose view exists and returns
     * the first list child holding a state view. It returns null when the fragment or its rows are
     * not there yet, which openOrders relies on by polling until it is non-null.
     */
    private static View firstRow(PersonalActivity personal) {
        for (Fragment f : personal.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabPersonalOrder && f.getView() != null) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    // List children without a state view are passed over, so only a child showing
                    // an order state counts as a row.
                    if (list.getChildAt(i).findViewById(R.id.state) != null) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    /** An order left unpaid, as when the user closed the pay dialog. */
    private static StructBuy unpaidOrder(String tvid) {
        final StructBuy order = new StructBuy(StructBuy.TYPE_BUY, tvid, false);
        // The request completes asynchronously, so the clock is run until isNew reports a fresh
        // result. Only then is order.mBean filled for the tests that read its order_id.
        order.request();
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return order.isNew();
            }
        });
        return order;
    }

    /** Opens the personal centre on its orders tab with the remote, with its first row shown. */
    private static PersonalActivity openOrders() {
        final PersonalActivity personal = PayTestSupport.openProfile();
        personal.findViewById(R.id.radio_order).requestFocus();
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return firstRow(personal) != null;
            }
        });
        // Draws until layout is at rest so the visibility checks below see the row's settled state
        // rather than one mid-layout.
        PayTestSupport.drawUntilAtRest(personal, 4);
        return personal;
    }

    @Test
    public void anUnpaidOrderIsRepaidFromTheOrdersTab() {
        PayTestSupport.login("13700000007");
        StructBuy order = unpaidOrder("104");

        PersonalActivity personal = openOrders();
        View row = firstRow(personal);
        // An unpaid row shows both the pay icon and its label.
        assertEquals(View.VISIBLE, row.findViewById(R.id.pay).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pay_label).getVisibility());
        // Clicking the row opens the pay dialog, which is then taken as the latest dialog shown.
        row.performClick();
        DialogPay pay = (DialogPay) ShadowDialog.getLatestDialog();
        // The wait for fresh user detail comes before choosing Alipay, so the click acts on loaded
        // user data.
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return tv.galsania.edu.art.util.GlobalData.getInstance().getUserDetail().isNew();
            }
        });
        pay.findViewById(R.id.pay_by_alipay).performClick();
        PayTestSupport.awaitShown(pay, R.id.code_alipay);

        // The backend marks the order paid. The 5000 ms advance then gives the dialog time to see
        // this, and awaitClosed checks that it closes.
        AppHost.backend().markPaid(order.mBean.data.order_id);
        AppHost.advance(5000);
        PayTestSupport.awaitClosed(pay);
        // The list refreshes asynchronously, so the state text is read only after the pay icon
        // stops being VISIBLE.
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return firstRow(personal).findViewById(R.id.pay).getVisibility() != View.VISIBLE;
            }
        });
        assertEquals("The order has been paid", ((TextView) firstRow(personal).findViewById(R.id.state)).getText().toString());
        // Once paid, the label becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, firstRow(personal).findViewById(R.id.pay_label).getVisibility());
    }

    @Test
    public void anUnpaidOrderIsRepaidThroughDangbeiFromTheOrdersTab() {
        PayTestSupport.login("13700000007");
        // With this channel the row leads to DangBeiPayActivity instead of DialogPay, as checked
        // below.
        DataStore.getInstance().setChannelString("dangbei2");
        StructBuy order = unpaidOrder("105");

        PersonalActivity personal = openOrders();
        // From the focused orders radio, DPAD_DOWN moves focus into the list and DPAD_CENTER
        // activates the row.
        Ui.press(personal, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(personal, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent pay = PayTestSupport.startedForResult(personal);
        assertEquals(DangBeiPayActivity.class.getName(), pay.getComponent().getClassName());
        // PID is "course" followed by the tvid, here 105 giving "course105". The order extra
        // carries the order id as a string.
        assertEquals("course105", pay.getStringExtra("PID"));
        assertEquals(String.valueOf(order.mBean.data.order_id), pay.getStringExtra("order"));

        PayTestSupport.payAtDangbei(personal, pay, true);
        AppHost.settle();
        // After settling, no LoadingDialog fragment may still be added.
        for (Fragment f : personal.getSupportFragmentManager().getFragments()) {
            assertFalse("the loading spinner is gone", f instanceof LoadingDialog && f.isAdded());
        }

        // The orders list opened again shows the order paid.
        PersonalActivity again = openOrders();
        assertEquals("Paid", ((TextView) firstRow(again).findViewById(R.id.state)).getText().toString());
    }
}
