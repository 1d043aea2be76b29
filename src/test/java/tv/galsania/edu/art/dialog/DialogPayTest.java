/*
 * Tests of the course pay dialog opened from the course page's buy button. They cover three paths.
 * A QR order is polled through pay/tv/checkorderresult and stays open until the backend marks it
 * paid. Paying from the balance is offered only when the balance covers the price. No polls go out
 * once the dialog is cancelled. Each test signs in a fresh user first.
 */
package tv.galsania.edu.art.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitServed;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitShown;
import static tv.galsania.edu.art.dialog.PayTestSupport.login;
import static tv.galsania.edu.art.dialog.PayTestSupport.served;

@RunWith(RobolectricTestRunner.class)
public class DialogPayTest {

    /**
     * Launches the course by id, with a title extra, and returns once its content view is visible.
     */
    private static CourseActivity openCourse(String tvid) {
        final CourseActivity course = AppHost.launch(CourseActivity.class,
                new Intent().putExtra("id", tvid).putExtra("title", "course"));
        PayTestSupport.awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return course.findViewById(R.id.content).getVisibility() == View.VISIBLE;
            }
        });
        return course;
    }

    /** Presses the course page's buy button and waits until the pay dialog shows the balance. */
    private static DialogPay buy(Activity course) {
        course.findViewById(R.id.buy).performClick();
        DialogPay pay = (DialogPay) ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        PayTestSupport.awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return GlobalData.getInstance().getUserDetail().isNew();
            }
        });
        // The settle lets any work queued by the loaded user detail run before the caller presses
        // anything.
        AppHost.settle();
        return pay;
    }

    /**
     * Waits on the app's clock until the pay dialog is no longer showing.
     */
    private static void awaitClosed(final DialogPay pay) {
        PayTestSupport.awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return !pay.isShowing();
            }
        });
    }

    @Test
    public void qrOrderStaysUnpaidWhilePolledAndOncePaidTheCourseIsBought() {
        login("13700000001");
        CourseActivity course = openCourse("101");
        DialogPay pay = buy(course);
        // A baseline before the code is shown, so the waits count only this order's polls.
        int queries = served("pay/tv/checkorderresult");
        pay.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(pay, R.id.code_alipay);
        // Read after the code shows, so this is the order this dialog just made.
        int order = AppHost.backend().lastOrder("13700000001");

        // 5000 ms lets the first poll fire. Two polls are then answered unpaid.
        AppHost.advance(5000);
        awaitServed("pay/tv/checkorderresult", queries);
        awaitServed("pay/tv/checkorderresult", queries + 1);
        assertTrue("an unpaid order keeps the dialog open", pay.isShowing());

        // Paying the captured order lets the next poll close the dialog.
        AppHost.backend().markPaid(order);
        awaitClosed(pay);
        assertEquals(View.GONE, course.findViewById(R.id.buy).getVisibility());
        // The course page opened afresh shows the course bought.
        assertEquals(View.GONE, openCourse("101").findViewById(R.id.buy).getVisibility());
    }

    @Test
    public void balancePathIsOfferedOnlyWhenTheBalanceCoversThePrice() {
        login("13700000002");
        // A balance of 200 covers course 102's 49: confirm pays it from the balance.
        CourseActivity course = openCourse("102");
        DialogPay pay = buy(course);
        // Balance 200 covers the price 49, so pressing deduct must make the confirm button
        // visible.
        pay.findViewById(R.id.deduct).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.confirm).getVisibility());
        int orders = served("pay/tv/addorder");
        pay.findViewById(R.id.confirm).performClick();
        // Confirm must send one pay/tv/addorder request. The test then waits for the code_alipay
        // view and advances 5000 ms, after which the dialog must close with the course bought.
        awaitServed("pay/tv/addorder", orders);
        awaitShown(pay, R.id.code_alipay);
        AppHost.advance(5000);
        awaitClosed(pay);
        assertEquals(View.GONE, course.findViewById(R.id.buy).getVisibility());

        // 200 - 49 = 151 is left, short of course 103's 159.2: the confirm button is not offered.
        DialogPay short_ = buy(openCourse("103"));
        // 151 left against 159.2: confirm turns INVISIBLE and the method list stays visible for
        // another way to pay.
        short_.findViewById(R.id.deduct).performClick();
        assertEquals(View.INVISIBLE, short_.findViewById(R.id.confirm).getVisibility());
        assertEquals(View.VISIBLE, short_.findViewById(R.id.method_list).getVisibility());
    }

    @Test
    public void pollingStopsWhenTheDialogCloses() {
        login("13700000001");
        DialogPay pay = buy(openCourse("102"));
        // A baseline for the weixin order. The 5000 ms advance below must bring at least one poll,
        // so polling was running before the cancel.
        int queries = served("pay/tv/checkorderresult");
        pay.findViewById(R.id.pay_by_weixin).performClick();
        awaitShown(pay, R.id.code_weixin);
        AppHost.advance(5000);
        awaitServed("pay/tv/checkorderresult", queries);

        // Cancelled while a poll is scheduled. The settle lets the dismissal run before the count
        // is taken.
        pay.cancel();
        AppHost.settle();
        int polled = served("pay/tv/checkorderresult");
        // 10 s more of clock, twice the first wait, would fire polls if any were still scheduled.
        // The count must not move.
        AppHost.advance(10000);
        AppHost.settle();
        assertEquals(polled, served("pay/tv/checkorderresult"));
        assertFalse(pay.isShowing());
    }
}
