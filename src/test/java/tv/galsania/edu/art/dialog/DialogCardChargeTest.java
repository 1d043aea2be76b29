/*
 * Robolectric test of the card-recharge dialog opened from the profile's card_charge entry. It
 * types a card number and password into the dialog and confirms. A card the backend does not know
 * yields the "Wrong card number or password" toast and leaves the dialog open. Once the backend
 * has issued that card, the same entry closes the dialog and the profile shows the card balance.
 */
package tv.galsania.edu.art.dialog;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.PersonalActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClock;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClosed;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitText;
import static tv.galsania.edu.art.dialog.PayTestSupport.login;
import static tv.galsania.edu.art.dialog.PayTestSupport.openProfile;

@RunWith(RobolectricTestRunner.class)
public class DialogCardChargeTest {

    /**
     * Fills both fields, then presses confirm. The outcome arrives later on the app's clock, so
     * callers must wait with awaitClock, awaitClosed or awaitText afterwards.
     */
    private static void enter(DialogCardCharge dialog, String number, String password) {
        ((EditText) dialog.findViewById(R.id.card_num)).setText(number);
        ((EditText) dialog.findViewById(R.id.card_password)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void anIssuedCardRaisesTheCardBalanceAndAnUnknownOneShowsTheMessage() {
        login("13700000004");
        PersonalActivity personal = openProfile();
        personal.findViewById(R.id.card_charge).performClick();
        final DialogCardCharge dialog = (DialogCardCharge) ShadowDialog.getLatestDialog();

        // Clearing the recorded toasts makes the wait below end only on a toast raised by this
        // attempt, not on one left over from login or the profile.
        ShadowToast.reset();
        enter(dialog, "8800000001", "4321");
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Wrong card number or password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The card is issued with 50 only after the failed try, so the identical number and
        // password now succeed. awaitText matches by contains, so it passes once "50" appears in
        // the card balance text.
        AppHost.backend().issueCard("8800000001", "4321", 50);
        enter(dialog, "8800000001", "4321");
        awaitClosed(dialog);
        awaitText(personal, R.id.info_balance_card, "50");
    }
}
