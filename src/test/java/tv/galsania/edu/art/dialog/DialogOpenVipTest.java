package tv.galsania.edu.art.dialog;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.PersonalActivity;
import tv.galsania.edu.art.util.DataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClock;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitClosed;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitServed;
import static tv.galsania.edu.art.dialog.PayTestSupport.awaitShown;
import static tv.galsania.edu.art.dialog.PayTestSupport.login;
import static tv.galsania.edu.art.dialog.PayTestSupport.openProfile;
import static tv.galsania.edu.art.dialog.PayTestSupport.served;

@RunWith(RobolectricTestRunner.class)
public class DialogOpenVipTest {

    @Test
    public void aVipOrderPaidShowsTheVipEndDate() {
        login("13700000006");
        PersonalActivity personal = openProfile();
        assertTrue(personal.findViewById(R.id.vip_time).getVisibility() != View.VISIBLE);
        personal.findViewById(R.id.card_vip).performClick();
        final DialogOpenVip dialog = (DialogOpenVip) ShadowDialog.getLatestDialog();
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return ((ViewGroup) dialog.findViewById(R.id.open_vip_tc_layout)).getChildCount() == 2;
            }
        });

        // The privileges page opens over it.
        dialog.findViewById(R.id.vip_tq_desc).performClick();
        Object privilege = ShadowDialog.getLatestDialog();
        assertTrue(privilege instanceof DialogVipPrivilege);
        ((DialogVipPrivilege) privilege).dismiss();

        int queries = served("tv2010/index/checkorderresult");
        dialog.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(dialog, R.id.code_alipay);
        AppHost.advance(3000);
        awaitServed("tv2010/index/checkorderresult", queries);
        assertTrue(dialog.isShowing());

        AppHost.backend().markPaid(AppHost.backend().lastOrder("13700000006"));
        awaitClosed(dialog);
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 31 * 86400000L));
        PayTestSupport.awaitText(personal, R.id.vip_time, end);
        assertEquals(View.VISIBLE, personal.findViewById(R.id.vip_time).getVisibility());
        assertTrue(((TextView) personal.findViewById(R.id.vip_time)).getText().toString().endsWith(end));
    }

    @Test
    public void aDangbeiVipOrderGrantsTheChosenPackagesDays() {
        login("13700000007");
        DataStore.getInstance().setChannelString("dangbei2");
        final PersonalActivity personal = openProfile();
        personal.findViewById(R.id.card_vip).performClick();
        final ViewGroup[] packages = new ViewGroup[1];
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                for (Fragment f : personal.getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogOpenVipDangBei && f.getView() != null) {
                        packages[0] = (ViewGroup) f.getView().findViewById(R.id.open_vip_tc_layout);
                    }
                }
                return packages[0] != null && packages[0].getChildCount() == 2;
            }
        });
        // The first package, "1 month VIP", is 31 days.
        packages[0].getChildAt(0).performClick();
        PayTestSupport.payAtDangbei(personal, PayTestSupport.startedForResult(personal), true);

        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 31 * 86400000L));
        PayTestSupport.awaitText(personal, R.id.vip_time, end);
    }
}
