/*
 * Tests the personal screen that the home profile tile opens: logout, editing the nick, the
 * message and favourites tabs, and that VIP state does not carry over to the next user. setUp
 * signs a user in through PayTestSupport before launching MainActivity, then waits for a fresh
 * user detail. finish sends a struct's request and waits until the struct reports new data. shows
 * searches a view tree for a shown TextView with exactly the given text. Tests that change user
 * data either use a user no other test reads or register a new one.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogMessage;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructAddFavourite;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructRegisterByPhone;
import tv.galsania.edu.art.struct.impl.StructVerifyCode;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PersonalActivityTest {

    /**
     * Home screen, used to open the personal screen from its profile tile and to read that tile
     * afterwards.
     */
    private Activity mMain;

    @Before
    public void setUp() {
        // Signed in before the home screen starts, so its anonymous requests can't answer after the login.
        PayTestSupport.login("13800000000");
        mMain = AppHost.launch(MainActivity.class, null);
        finish(GlobalData.getInstance().getUserDetail());
    }

    /**
     * Sends the request and then asserts that the app, left to run, makes the struct report new
     * data.
     */
    private static void finish(final StructBase struct) {
        struct.request();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return struct.isNew();
            }
        }));
    }

    private Activity openPersonal() {
        mMain.findViewById(R.id.profile).performClick();
        return AppHost.follow();
    }

    private static boolean shows(View view, String text) {
        // The text must match exactly, unlike Ui.find, which accepts any text containing it.
        // isShown also requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches children depth-first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void logoutEndsTheSessionAndTheTileShowsLoggedOut() {
        final Activity personal = openPersonal();
        // The session is read before logout so the test can then check that the backend dropped
        // it.
        String session = DataStore.getInstance().getUserSessionId();
        personal.findViewById(R.id.logout).performClick();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                TextView nick = (TextView) mMain.findViewById(R.id.profile).findViewById(R.id.nick);
                return personal.isFinishing() && "Not logged in".equals(nick.getText().toString());
            }
        }));
        assertNull(DataStore.getInstance().getUserSessionId());
        // A null user means the backend no longer links the old session to anyone.
        assertNull(AppHost.backend().userOf(session));
    }

    @Test
    public void nickWithASpaceIsSaved() {
        // Another user than the one whose nick the login tests read.
        PayTestSupport.login("13700000004");
        Activity personal = PayTestSupport.openProfile();
        TextView nick = (TextView) personal.findViewById(R.id.info_nick);
        // Focusing and then clicking the field starts editing, and moving focus away to the charge
        // button afterwards is what should send the new nick.
        nick.requestFocus();
        nick.performClick();
        nick.setText("Little Wang");
        personal.findViewById(R.id.charge).requestFocus();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                // The space must reach the backend encoded as %20 in the request.
                return AppHost.backend().requests().toString().contains("nick=Little%20Wang");
            }
        }));
        // The user detail is fetched again so that the nick checked is the one the backend saved.
        finish(GlobalData.getInstance().getUserDetail());
        assertEquals("Little Wang", GlobalData.getInstance().getUserDetail().mBean.data.nick);
    }

    @Test
    public void messageRowOpensTheMessageWithTheRemote() {
        final Activity personal = openPersonal();
        personal.findViewById(R.id.radio_message).requestFocus();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return shows(personal.findViewById(R.id.pages), "Welcome");
            }
        }));
        PayTestSupport.drawUntilAtRest(personal, 3);
        // The remote alone, DOWN and then CENTER, must open the message dialog.
        Ui.press(personal, KeyEvent.KEYCODE_DPAD_DOWN);
        Ui.press(personal, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message instanceof DialogMessage && message.isShowing());
        Ui.waitFor(message.getWindow().getDecorView(), "Welcome to the art classroom");
    }

    @Test
    public void favouritesTabListsTheFavouriteCourse() {
        // Adds course 102 as a favourite for the signed-in user before the screen opens, so the
        // tab has it to list.
        finish(new StructAddFavourite("102"));
        final Activity personal = openPersonal();
        personal.findViewById(R.id.radio_favourite).performClick();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return shows(personal.findViewById(R.id.pages), "Simple Line Drawing for Kids");
            }
        }));
    }

    @Test
    public void afterAVipLogsOutTheNextUsersTileShowsNoVipEnd() {
        // A new user, made VIP here, so no other test's user changes.
        String phone = "1360" + String.valueOf(System.nanoTime() % 10000000 + 10000000).substring(1);
        // A verification code is requested first, because registration needs the code that the
        // backend issued for this phone.
        StructVerifyCode code = new StructVerifyCode();
        code.setPhone(phone);
        finish(code);
        StructRegisterByPhone register = new StructRegisterByPhone();
        register.setRegisterInfo(phone, "123456", AppHost.backend().issuedCodeFor(phone));
        finish(register);
        finish(GlobalData.getInstance().getUserDetail());
        // The VIP-end view on the home tile is kept so that its visibility can be checked after
        // both the payment and the next login.
        final View vipTime = mMain.findViewById(R.id.profile).findViewById(R.id.vip_time);

        final Activity personal = openPersonal();
        personal.findViewById(R.id.card_vip).performClick();
        final Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                // Payment starts only once the VIP dialog's layout holds two children.
                return ((ViewGroup) vip.findViewById(R.id.open_vip_tc_layout)).getChildCount() == 2;
            }
        }));
        vip.findViewById(R.id.pay_by_alipay).performClick();
        PayTestSupport.awaitShown(vip, R.id.code_alipay);
        // Marks this user's latest order as paid at the backend, standing in for a finished Alipay
        // payment.
        AppHost.backend().markPaid(AppHost.backend().lastOrder(phone));
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                // A successful payment must close the dialog and show the VIP end on the home
                // tile.
                return !vip.isShowing() && vipTime.isShown();
            }
        }));

        personal.findViewById(R.id.logout).performClick();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return personal.isFinishing() && shows(mMain.findViewById(R.id.profile), "Not logged in");
            }
        }));
        // The next user logs in through the struct directly, without the login screen.
        StructLogin login = new StructLogin();
        login.setLoginInfo("13800000000", "123456");
        finish(login);
        finish(GlobalData.getInstance().getUserDetail());
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return shows(mMain.findViewById(R.id.profile), "Little Painter");
            }
        }));
        // The non-VIP user's tile must hide the VIP-end view that the previous user's payment made
        // visible.
        assertFalse(vipTime.isShown());
    }
}
