/*
 * Tests of the VIP purchase dialogs opened from the profile's card_vip entry. The default
 * DialogOpenVip is ready once its package layout has two children. It shows QR codes, polls
 * tv2010/index/checkorderresult after a 3 s first wait, and on payment leads the profile to show
 * the VIP end date. With the channel set to "dangbei2", the profile instead adds a
 * DialogOpenVipDangBei fragment whose package click starts the DangBei pay screen for a result.
 * Those tests feed that result back and check the granted days, the posted user event, that polls
 * stop when the dialog closes, and the error path when no order can be added.
 */
package tv.galsania.edu.art.dialog;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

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

    /**
     * The default dialog polls its own endpoint, while the DangBei flow polls the general pay
     * endpoint and adds orders through the cooperate endpoint.
     */
    private static final String CHECK = "tv2010/index/checkorderresult";
    private static final String VIP_LIST = "tv2010/index/getviplist";
    private static final String DANGBEI_CHECK = "pay/tv/checkorderresult";
    private static final String DANGBEI_ORDER = "cooperate/dangbei/addorder";

    @Test
    public void aVipOrderPaidShowsTheVipEndDate() {
        login("13700000006");
        PersonalActivity personal = openProfile();
        // A user with no VIP yet: the end-date view must not be visible before the purchase.
        assertTrue(personal.findViewById(R.id.vip_time).getVisibility() != View.VISIBLE);
        personal.findViewById(R.id.card_vip).performClick();
        final DialogOpenVip dialog = (DialogOpenVip) ShadowDialog.getLatestDialog();
        // The dialog is ready once its package layout holds two children, the packages loaded from
        // the backend.
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return ((ViewGroup) dialog.findViewById(R.id.open_vip_tc_layout)).getChildCount() == 2;
            }
        });

        // The privileges page opens over it.
        dialog.findViewById(R.id.vip_tq_desc).performClick();
        // The privileges page is the latest dialog now. It is dismissed so the pay steps below act
        // on the VIP dialog again.
        Object privilege = ShadowDialog.getLatestDialog();
        assertTrue(privilege instanceof DialogVipPrivilege);
        ((DialogVipPrivilege) privilege).dismiss();

        int queries = served("tv2010/index/checkorderresult");
        dialog.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(dialog, R.id.code_alipay);
        // 3000 ms lets the VIP dialog's first poll fire. One poll is answered unpaid and the
        // dialog must stay open.
        AppHost.advance(3000);
        awaitServed("tv2010/index/checkorderresult", queries);
        assertTrue(dialog.isShowing());

        AppHost.backend().markPaid(AppHost.backend().lastOrder("13700000006"));
        awaitClosed(dialog);
        // The expected end date is now plus 31 days of milliseconds (31 * 86400000), in the
        // yyyy-MM-dd form the profile shows. It is checked by contains while waiting, then by
        // endsWith.
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 31 * 86400000L));
        PayTestSupport.awaitText(personal, R.id.vip_time, end);
        assertEquals(View.VISIBLE, personal.findViewById(R.id.vip_time).getVisibility());
        assertTrue(((TextView) personal.findViewById(R.id.vip_time)).getText().toString().endsWith(end));
    }

    @Test
    public void aDangbeiVipOrderGrantsTheChosenPackagesDays() {
        login("13700000007");
        PersonalActivity personal = openProfile();
        // The first package, "1 month VIP", is 31 days.
        dangbeiPackages(personal).getChildAt(0).performClick();
        // startedForResult waits for the intent of the DangBei pay screen. Passing true has the
        // backend told of the order first, so the screen returns paid.
        PayTestSupport.payAtDangbei(personal, PayTestSupport.startedForResult(personal), true);

        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 31 * 86400000L));
        PayTestSupport.awaitText(personal, R.id.vip_time, end);
    }

    /** On the Dangbei channel, opens the VIP dialog from the profile and waits for its packages. */
    private static ViewGroup dangbeiPackages(final PersonalActivity personal) {
        // Setting the channel to "dangbei2" before the click makes the profile open the DangBei
        // dialog as a fragment. That fragment is found by scanning the fragment manager, not
        // through ShadowDialog.
        DataStore.getInstance().setChannelString("dangbei2");
        personal.findViewById(R.id.card_vip).performClick();
        final ViewGroup[] packages = new ViewGroup[1];
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                // The fragment may not be added yet, or may have no view yet. Either gives null
                // here, and the wait goes on until its layout holds the two packages.
                packages[0] = dangbeiDialog(personal) == null ? null
                        : (ViewGroup) dangbeiDialog(personal).getView().findViewById(R.id.open_vip_tc_layout);
                return packages[0] != null && packages[0].getChildCount() == 2;
            }
        });
        return packages[0];
    }

    private static DialogOpenVipDangBei dangbeiDialog(PersonalActivity personal) {
        // Returns the first DialogOpenVipDangBei that already has a view, or null when there is
        // none, so callers can poll for it.
        for (Fragment f : personal.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogOpenVipDangBei && f.getView() != null) {
                return (DialogOpenVipDangBei) f;
            }
        }
        return null;
    }

    /** Opens the VIP dialog from the profile and waits for its packages. */
    private static DialogOpenVip vipDialog() {
        // Signs in the same user as the first test, so the package and order data match.
        login("13700000006");
        openProfile().findViewById(R.id.card_vip).performClick();
        final DialogOpenVip dialog = (DialogOpenVip) ShadowDialog.getLatestDialog();
        awaitClock(new AppHost.Condition() {
            @Override
            public boolean done() {
                return ((ViewGroup) dialog.findViewById(R.id.open_vip_tc_layout)).getChildCount() == 2;
            }
        });
        return dialog;
    }

    /**
     * Sends a back key as a down and up pair, as a remote does. The settle lets the dismissal run
     * before the caller checks isShowing.
     */
    private static void back(android.app.Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle();
    }

    /**
     * Counts backend request lines containing "/img/" followed by the prefix, which gives the
     * image fetches for that code.
     */
    private static int images(String prefix) {
        int n = 0;
        for (String line : AppHost.backend().requests()) {
            if (line.contains("/img/" + prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void withBothCodesShownEachTickQueriesEachOrderOnce() {
        // The same round check as the recharge dialog's, but with this dialog's 3000 ms first
        // wait.
        DialogOpenVip dialog = vipDialog();
        dialog.findViewById(R.id.pay_by_alipay).performClick();
        awaitShown(dialog, R.id.code_alipay);
        dialog.findViewById(R.id.pay_by_weixin).performClick();
        awaitShown(dialog, R.id.code_weixin);
        PayTestSupport.assertEachRoundQueriesBothOrdersOnce(CHECK, 3000, DialogOpenVip.class);
    }

    @Test
    public void closingWhenThePackagesFailedToLoadCloses() {
        login("13700000006");
        PersonalActivity personal = openProfile();
        int lists = served(VIP_LIST);
        // The package list endpoint is down only for this click, and finally brings it back up
        // even if the wait fails. awaitServed relies on the backend still recording the failed
        // request.
        AppHost.backend().setDown(VIP_LIST, true);
        try {
            personal.findViewById(R.id.card_vip).performClick();
            awaitServed(VIP_LIST, lists);
        } finally {
            AppHost.backend().setDown(VIP_LIST, false);
        }
        DialogOpenVip dialog = (DialogOpenVip) ShadowDialog.getLatestDialog();
        // The back key must close the dialog even though its packages never loaded.
        back(dialog);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aCodeImageThatFailsIsNotLoadedAgainAndAgain() {
        DialogOpenVip dialog = vipDialog();
        // A baseline taken before the fetch fails, so exactly one new request for qr-alipay-
        // images may follow.
        int loads = images("qr-alipay-");
        AppHost.backend().setDown("img", true);
        try {
            dialog.findViewById(R.id.pay_by_alipay).performClick();
            // The failure shows as a toast. The two settles after it give any retry a chance to be
            // queued and run before the count is checked.
            awaitClock(new AppHost.Condition() {
                @Override
                public boolean done() {
                    return ShadowToast.getLatestToast() != null;
                }
            });
            AppHost.settle();
            AppHost.settle();
        } finally {
            AppHost.backend().setDown("img", false);
        }
        // One failed fetch and no retries: the count rises by exactly one, and the toast carries
        // the network error text.
        assertEquals(loads + 1, images("qr-alipay-"));
        assertEquals(dialog.getContext().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }

    /** Hears the VIP dialogs' event, as the profile's card does. */
    public static class Heard {
        /**
         * Filled by EventBus through the onEventMainThread method. The test reads only the first
         * event.
         */
        final List<DialogOpenVip.PayResultEvens> events = new ArrayList<DialogOpenVip.PayResultEvens>();

        public void onEventMainThread(DialogOpenVip.PayResultEvens evens) {
            events.add(evens);
        }
    }

    @Test
    public void aPaidDangbeiVipOrderPostsTheRefreshedUser() {
        login("13700000003");
        PersonalActivity personal = openProfile();
        ViewGroup packages = dangbeiPackages(personal);
        final Heard heard = new Heard();
        // Registered just before the package click, and unregistered in finally whatever happens.
        // Only events from this purchase are collected, and the subscriber does not stay on the
        // default bus.
        EventBus.getDefault().register(heard);
        try {
            packages.getChildAt(0).performClick();
            PayTestSupport.payAtDangbei(personal, PayTestSupport.startedForResult(personal), true);
            awaitClock(new AppHost.Condition() {
                @Override
                public boolean done() {
                    return !heard.events.isEmpty();
                }
            });
        } finally {
            EventBus.getDefault().unregister(heard);
        }
        // The refreshed user detail in the event must mark the user as VIP, with vipstate 1.
        assertEquals(1, heard.events.get(0).structUserDetail.mBean.data.vipstate);
    }

    @Test
    public void closingTheDangbeiDialogWhileAnOrderQueryIsOutStopsThePolls() {
        login("13700000003");
        PersonalActivity personal = openProfile();
        dangbeiPackages(personal).getChildAt(0).performClick();
        // With false, the pay screen returns unpaid and the backend is not told of the order, so
        // the dialog goes on polling DANGBEI_CHECK.
        PayTestSupport.payAtDangbei(personal, PayTestSupport.startedForResult(personal), false);
        int queries = served(DANGBEI_CHECK);
        // The stand-in answers once the test lets go of it, as a slow network would: the first
        // query is still out while the dialog closes.
        synchronized (AppHost.backend()) {
            AppHost.advance(5000);
            back(dangbeiDialog(personal).getDialog());
        }
        // Once the lock is released, the one query still out is answered. Three further 2 s steps
        // would fire more polls if any were still scheduled, so a total of exactly one more
        // request shows the polls stopped.
        awaitServed(DANGBEI_CHECK, queries);
        for (int i = 0; i < 3; i++) {
            AppHost.advance(2000);
            AppHost.settle();
        }
        assertEquals(queries + 1, served(DANGBEI_CHECK));
    }

    @Test
    public void aDangbeiOrderThatCannotBeMadeClosesTheLoadingAndSaysWhy() {
        login("13700000003");
        PersonalActivity personal = openProfile();
        ViewGroup packages = dangbeiPackages(personal);
        // The endpoint is down only for the click; tries is the baseline for counting attempts.
        int tries = served(DANGBEI_ORDER);
        AppHost.backend().setDown(DANGBEI_ORDER, true);
        try {
            packages.getChildAt(0).performClick();
            awaitServed(DANGBEI_ORDER, tries);
            AppHost.settle();
        } finally {
            AppHost.backend().setDown(DANGBEI_ORDER, false);
        }
        // Exactly one attempt: a failed order is not retried, and the network error is shown
        // instead.
        assertEquals(tries + 1, served(DANGBEI_ORDER));
        assertEquals(personal.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // Any LoadingDialog fragment still in the manager must no longer be added, so no loading
        // screen is left over the profile.
        for (Fragment f : personal.getSupportFragmentManager().getFragments()) {
            assertTrue("the loading dialog is closed", !(f instanceof LoadingDialog) || !f.isAdded());
        }
    }
}
