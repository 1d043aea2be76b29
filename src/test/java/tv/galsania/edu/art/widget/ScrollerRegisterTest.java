/*
 * Robolectric tests of the register page, reached by clicking MainActivity's profile tile.
 * sendCode types a phone, moves focus off the field, asks for a code and reads the issued code
 * back from the test backend. The tests register with that code or a different one. They check
 * that the new session belongs to the phone and that the main tile then shows the phone as nick.
 * They also check that a password with spaces and symbols logs in again as typed, and that the
 * send-code button stays unfocusable for most of a minute.
 */
package tv.galsania.edu.art.widget;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.activity.MainActivity;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ScrollerRegisterTest {

    private static final String PHONE = "13600000001";
    private Activity mMain;
    private Activity mLogin;
    private View mPage;

    @Before
    public void setUp() {
        AppHost.backend();
        GlobalData.getInstance().clearAllData();
        mMain = AppHost.launch(MainActivity.class, null);
        AppHost.settle();
        mMain.findViewById(R.id.profile).performClick();
        mLogin = AppHost.follow();
        mPage = mLogin.findViewById(R.id.page_register);
    }

    /** Types the phone, leaves the field (the "already registered" check) and asks for a code. */
    private String sendCode(String phone) {
        final EditText field = (EditText) mPage.findViewById(R.id.register_phone);
        field.requestFocus();
        field.setText(phone);
        mPage.findViewById(R.id.register_password).requestFocus();
        mPage.findViewById(R.id.send_code).performClick();
        final String[] code = new String[1];
        final String number = phone;
        // The backend draws a random six-digit code for each request, so the code can't be fixed
        // in the test. issuedCodeFor stays null until the verifycode request arrives, and the loop
        // waits for that.
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                code[0] = AppHost.backend().issuedCodeFor(number);
                return code[0] != null;
            }
        }));
        return code[0];
    }

    private void register(String password, String code) {
        ((EditText) mPage.findViewById(R.id.register_password)).setText(password);
        ((EditText) mPage.findViewById(R.id.code)).setText(code);
        mPage.findViewById(R.id.register).performClick();
    }

    @Test
    public void registeringWithTheIssuedCodeLogsTheNewUserIn() {
        register("abcdef", sendCode(PHONE));
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return mLogin.isFinishing();
            }
        }));
        // The backend sets a new user's nick to the phone, which is why the tile below is expected
        // to show PHONE.
        assertEquals(PHONE, AppHost.backend().userOf(DataStore.getInstance().getUserSessionId()));
        final TextView nick = (TextView) mMain.findViewById(R.id.profile).findViewById(R.id.nick);
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return PHONE.equals(nick.getText().toString());
            }
        }));
    }

    @Test
    public void aPasswordWithSpacesAndSymbolsRegistersAndLogsInAsTyped() {
        // Each test uses its own phone, because the backend refuses to register a phone it already
        // holds.
        final String phone = "13600000004";
        // The backend splits the raw query on "&" before decoding each value. This password
        // therefore arrives whole only if the app URL-encodes it, and "#" would otherwise cut the
        // query short.
        final String password = "Art & Music #1";
        register(password, sendCode(phone));
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return mLogin.isFinishing();
            }
        }));
        assertEquals(phone, AppHost.backend().userOf(DataStore.getInstance().getUserSessionId()));

        // A fresh login with the same phone and password shows that the password was stored
        // exactly as typed.
        final Activity login = AppHost.launch(LoginActivity.class, null);
        View page = login.findViewById(R.id.page_login);
        ((EditText) page.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) page.findViewById(R.id.login_password)).setText(password);
        page.findViewById(R.id.login).performClick();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return login.isFinishing();
            }
        }));
        assertEquals(phone, AppHost.backend().userOf(DataStore.getInstance().getUserSessionId()));
    }

    @Test
    public void anotherCodeIsRefused() {
        String code = sendCode("13600000002");
        // Chooses a code that surely differs from the issued one: 654321 if the backend drew
        // 123456, otherwise 123456.
        register("abcdef", code.equals("123456") ? "654321" : "123456");
        final TextView tip = (TextView) mPage.findViewById(R.id.tip);
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return "Wrong verify code".equals(tip.getText().toString());
            }
        }));
        // A refused code leaves the login page open.
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void sendCodeButtonStaysLockedFor60Seconds() {
        sendCode("13700000003");
        View button = mPage.findViewById(R.id.send_code);
        // After 58 s the button is still locked, and at 61 s in total it is past the 60-second
        // lock. Focusability is how the lock is read.
        AppHost.advance(58000);
        assertFalse(button.isFocusable());
        AppHost.advance(3000);
        assertTrue(button.isFocusable());
    }
}
