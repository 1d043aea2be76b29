/*
 * Test that a course bought through the pay dialog's card option is paid from the card balance. It
 * opens course 102 and presses buy once the course content shows. After the user detail has
 * loaded, it chooses the card method and confirms the card dialog. Both dialogs must close, the
 * buy button must go away, and the profile's card balance must show what is left.
 */
package tv.galsania.edu.art.dialog;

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
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClock;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClosed;
import static tv.galsania.edu.art.dialog.PayTestSupport.login;
import static tv.galsania.edu.art.dialog.PayTestSupport.openProfile;

@RunWith(RobolectricTestRunner.class)
public class DialogPayCardTest {

    @Test
    public void theCardBalancePaysForTheCourse() {
        login("13700000003");
        final CourseActivity course = AppHost.launch(CourseActivity.class, new Intent().putExtra("id", "102"));
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return course.findViewById(R.id.content).getVisibility() == View.VISIBLE;
            }
        });
        course.findViewById(R.id.buy).performClick();
        DialogPay pay = (DialogPay) ShadowDialog.getLatestDialog();
        // The card method is pressed only after the user detail has arrived.
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return GlobalData.getInstance().getUserDetail().isNew();
            }
        });
        pay.findViewById(R.id.pay_by_card).performClick();
        DialogPayCard card = (DialogPayCard) ShadowDialog.getLatestDialog();
        // Confirmed straight away with no input; the card dialog needs none to pay.
        card.findViewById(R.id.confirm).performClick();
        awaitClosed(card);
        awaitClosed(pay);
        // GONE buy button means the course is now shown as bought.
        assertEquals(View.GONE, course.findViewById(R.id.buy).getVisibility());
        // 60 on the card, 49 paid.
        PayTestSupport.awaitText(openProfile(), R.id.info_balance_card, "11");
    }
}
