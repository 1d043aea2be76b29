/*
 * Drives the QR-code login screen from start to finish. A simulated phone scans the code that
 * LoginActivity2 shows and sends a phone number to the page the TV serves. It then confirms with a
 * password on the backend's page, and the test waits for the screen to finish. setUp prepares the
 * backend, clears global data, launches MainActivity and then starts the HttpServer service, which
 * tearDown destroys after each test.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.service.HttpServerTest;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LoginActivity2Test {

    /**
     * Controller of the HttpServer that answers the phone's first request; it is kept so tearDown
     * can destroy that same instance.
     */
    private ServiceController<HttpServer> mServer;

    @Before
    public void setUp() {
        AppHost.backend();
        GlobalData.getInstance().clearAllData();
        AppHost.launch(MainActivity.class, null);
        mServer = HttpServerTest.startHttpServer();
    }

    @After
    public void tearDown() {
        mServer.destroy();
    }

    @Test
    public void phoneConfirmsTheLoginFreeQrcodeAndTheScreenCloses() throws Exception {
        // The course page and the player open this screen for a member-only episode.
        final Activity login = AppHost.launch(LoginActivity2.class, null);
        String url = Phone.scan((ImageView) login.findViewById(R.id.qrcode));
        // The TV's page asks the phone number, then leads to the backend's page for the password.
        String page = Phone.open(url + "&phone=13800000000", null);
        assertTrue(page, page.contains("name=\"pwd\""));
        // The id is everything after "unique_id=" (10 characters), so this relies on that
        // parameter being the last one in the scanned URL.
        String id = url.substring(url.indexOf("unique_id=") + 10);
        // The phone now goes straight to the backend with the same id, the phone number and the
        // password, as the page from the previous step leads it to do.
        page = Phone.open(AppHost.backend().baseUrl() + "?urlparam=peilian/index/tv&unique_id=" + id
                + "&bdhb=13800000000&pwd=123456", null);
        assertTrue(page, page.contains("Confirmed"));
        // Confirmation reaches the TV asynchronously, so the test lets the app run until the login
        // screen is finishing.
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return login.isFinishing();
            }
        }));
    }
}
