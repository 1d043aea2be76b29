/*
 * A phone for the tests: scans a QR code the TV shows and opens or submits the page it leads to,
 * off the main thread while the test runs the app's looper.
 */
package tv.galsania.edu.art.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.AppHost;

public class Phone {

    /** The text of the QR code an ImageView shows. */
    public static String scan(ImageView view) throws Exception {
        // The view must hold a BitmapDrawable, or this cast throws.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // ZXing throws NotFoundException when it finds no QR code in the pixels.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Opens a page (GET when form is null, else POST of the urlencoded form), running the app meanwhile. */
    public static String open(final String url, final String form) {
        // One-element arrays, because the anonymous classes can only capture final locals. The
        // worker writes them and the condition reads them on the test thread.
        final String[] page = new String[1];
        final Exception[] error = new Exception[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    page[0] = fetch(url, form);
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        t.start();
        // The fetch waits on the app's server, which needs the looper, so the test thread runs the
        // app until the worker ends. If the wait ends with neither slot set, null is returned.
        AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return page[0] != null || error[0] != null;
            }
        });
        if (error[0] != null) {
            throw new IllegalStateException(error[0]);
        }
        return page[0];
    }

    private static String fetch(String url, String form) throws Exception {
        // This phone runs on the TV's own machine: it reaches the address in the code on the loopback.
        URL u = new URL(url);
        // Keeps only the port and the path with its query (getFile) from the scanned URL.
        HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", u.getPort(), u.getFile()).openConnection();
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // HttpURLConnection throws here on a status of 400 or more, so an error page comes back to
        // open as an exception, not as text.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        // Always read as UTF-8, whatever charset the reply names.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
