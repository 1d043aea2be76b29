/*
 * Tests of the recharge dialog opened from the profile's charge button. An amount is typed into
 * the price field and a pay method is pressed, and the test waits for that method's code view to
 * show. The dialog then polls pay/tv/checkorderresult on the app's clock. By counting served
 * requests around clock advances, the tests show several things: an unpaid order keeps the dialog
 * and balance as they were, a paid one closes it and raises the balance, a six-digit cap holds for
 * remote input, and each shown code is polled once per round. A paid order also reports the amount
 * it was opened with.
 */
package tv.galsania.edu.art.dialog;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.PersonalActivity;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.umeng.StatisticHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClosed;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitServed;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitShown;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitText;
import static tv.galsania.edu.art.dialog.PayTestSupport.login;
import static tv.galsania.edu.art.dialog.PayTestSupport.openProfile;
import static tv.galsania.edu.art.dialog.PayTestSupport.served;

@RunWith(RobolectricTestRunner.class)
public class DialogChargeTest {

    /**
     * The poll endpoint passed to the shared round check; the first test spells the same string
     * inline.
     */
    private static final String CHECK = "pay/tv/checkorderresult";

    @Test
    public void aRechargeStaysUnpaidUntilPaidThenTheBalanceRises() {
        login("13700000005");
        PersonalActivity personal = openProfile();
        String before = ((TextView) personal.findViewById(R.id.info_balance)).getText().toString();
        personal.findViewById(R.id.charge).performClick();
        DialogCharge dialog = (DialogCharge) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.price)).setText("50");
        // Counted before the pay click so the waits below see only this order's polls. awaitServed
        // waits for more than the count, so queries means the first new poll and queries + 1 the
        // second.
        int queries = served("pay/tv/checkorderresult");
        dialog.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(dialog, R.id.code_alipay);

        // 5000 ms of app clock lets the first poll fire. Two polls must then be answered unpaid
        // while the dialog is still showing.
        AppHost.advance(5000);
        awaitServed("pay/tv/checkorderresult", queries);
        awaitServed("pay/tv/checkorderresult", queries + 1);
        assertTrue(dialog.isShowing());
        // An unpaid order must leave the balance text exactly as it was before the dialog opened.
        assertTrue(((TextView) personal.findViewById(R.id.info_balance)).getText().toString().equals(before));

        // Marking this user's latest order paid lets the next poll find it, which is what closes
        // the dialog.
        AppHost.backend().markPaid(AppHost.backend().lastOrder("13700000005"));
        awaitClosed(dialog);
        // 10 on the account and 50 recharged.
        awaitText(personal, R.id.info_balance, "60");
    }

    @Test
    public void tenDigitsTypedWithTheRemoteKeepSixAndOpenTheOrder() {
        login("13700000005");
        PersonalActivity personal = openProfile();
        personal.findViewById(R.id.charge).performClick();
        DialogCharge dialog = (DialogCharge) ShadowDialog.getLatestDialog();
        EditText price = (EditText) dialog.findViewById(R.id.price);
        // Emptied first so the key presses build the amount from nothing. The 100 ms advance lets
        // queued main-thread work run before the keys arrive.
        price.setText("");
        AppHost.advance(100);
        // Each digit goes in as a down and up pair, as a remote sends it. Ten 9s are pressed, but
        // only six may stay in the field.
        for (int i = 0; i < 10; i++) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
        }
        assertEquals("999999", price.getText().toString());
        // The capped amount 999999 must still open an order, which the shown code_alipay view
        // proves.
        dialog.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(dialog, R.id.code_alipay);
    }

    /** Opens the recharge dialog and shows the first pay method's code for the amount. */
    private static DialogCharge alipayCodeShown(String amount) {
        PersonalActivity personal = openProfile();
        personal.findViewById(R.id.charge).performClick();
        DialogCharge dialog = (DialogCharge) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.price)).setText(amount);
        dialog.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(dialog, R.id.code_alipay);
        return dialog;
    }

    @Test
    public void withBothCodesShownEachRoundQueriesEachOrderOnce() {
        login("13700000004");
        DialogCharge dialog = alipayCodeShown("20");
        // With the weixin code also shown, two orders are open at once. The shared check then
        // expects two polls per 2 s round after the first 5000 ms wait, and one queued poll
        // runnable of DialogCharge.
        dialog.findViewById(R.id.pay_by_weixin).performClick();
        awaitShown(dialog, R.id.code_weixin);
        PayTestSupport.assertEachRoundQueriesBothOrdersOnce(CHECK, 5000, DialogCharge.class);
    }

    @Test
    public void aPaidOrderReportsItsOwnAmountThoughAnotherWasTypedSince() {
        login("13700000004");
        DialogCharge dialog = alipayCodeShown("50");
        // Taken while 50 is still the typed amount, so this id is the order opened for 50.
        int alipayOrder = AppHost.backend().lastOrder("13700000004");
        // A one-element array lets the anonymous listener hand the amount back to the test.
        final int[] reported = {0};
        dialog.setOnChargeResultListener(new DialogCharge.OnChargeResultListener() {
            @Override
            public void onSuccess(StructQueryOrder struct, StatisticHelper.PayType payType, int amount) {
                reported[0] = amount;
            }

            @Override
            public void onCancel() {
            }
        });
        ((EditText) dialog.findViewById(R.id.price)).setText("80");
        // Typing 80 and showing the weixin code opens a second order. Paying the first one must
        // still report 50, the amount that order was opened with.
        dialog.findViewById(R.id.pay_by_weixin).performClick();
        awaitShown(dialog, R.id.code_weixin);

        AppHost.backend().markPaid(alipayOrder);
        awaitClosed(dialog);
        assertEquals(50, reported[0]);
    }
}
