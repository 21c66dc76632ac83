/*
 * Drives downloads end to end. A local HttpServer serves a 20000-byte seeded file and a response
 * that breaks after its headers. Each test fires the WebView's DownloadListener, joins the
 * MshDownloadThread, and drains the main looper. It then inspects the notification text, the
 * shadow ContentResolver's inserts, updates and deletes, the last evaluated script, and any
 * started intent. The cases cover three outcomes: saved, handed to the browser, and discarded.
 */
package co.galvaza.magala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Downloads started by the page, through MainActivity's DownloadListener, from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MshDownloadThreadTest {
    private final byte[] body = new byte[20000];
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run, which the exact byte comparison in
        // fileArrivesInDownloads relies on.
        new Random(1).nextBytes(body);
        // Port 0 lets the OS choose a free port; base reads the real port back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/broken.bin", exchange -> {
            // A length of 0 makes HttpServer send a chunked body; throwing before any chunk leaves
            // the client with a 200 status and then a failed read.
            exchange.sendResponseHeaders(200, 0);
            throw new IOException();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() runs onCreate, which installs the download listener and points
        // MshBridge.sWebView at this WebView, so the thread's callbacks land where the test looks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the download as the page does and returns the final notification's text. */
    private String download(String path) throws Exception {
        // With a null disposition, the file name comes from the URL, so "/file.bin" becomes the
        // "file.bin" checked below; the 0 content length is ignored by onDownloadStart.
        shadowOf(webView).getDownloadListener().onDownloadStart(base + path, "test", null, "application/octet-stream", 0);
        // The listener does not return the thread, so it is found among all live threads. A thread
        // that has already ended is not listed and needs no join; the 20 s timeout keeps a hung
        // download from blocking forever.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MshDownloadThread) t.join(20000);
        }
        // Work the thread posted to the main looper, such as MshJsRunnable's script, runs only
        // when the looper is idled, so this must come before reading results.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void fileArrivesInDownloads() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Id 1 is the row that the shadow resolver's first insert into Downloads is expected to
        // create, so the thread's writes are captured in out.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out);

        assertEquals("✅ تم تنزيل الملف", download("/file.bin"));
        assertArrayEquals(body, out.toByteArray());
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("file.bin", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Setting IS_PENDING to 0 after the write is what releases the MediaStore entry as
        // finished.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("try{window.__mshDLDone&&window.__mshDLDone(true)}catch(e){}",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void missingFileFallsBackToTheBrowser() throws Exception {
        // No context is registered for /gone.bin, so HttpServer answers 404, and the thread takes
        // the failure path.
        assertEquals("⚠ تعذر التنزيل الداخلي", download("/gone.bin"));
        assertEquals("try{window.__mshDLDone&&window.__mshDLDone(false)}catch(e){}",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The fallback opens the same URL with ACTION_VIEW so the browser can try the download.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/gone.bin", browser.getDataString());
    }

    @Test
    public void brokenTransferIsDiscarded() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        boolean[] closed = {false};
        // The overridden close only records the call, which shows the thread closes its stream
        // even when the transfer fails.
        resolver.registerOutputStream(entry, new ByteArrayOutputStream() {
            @Override public void close() { closed[0] = true; }
        });

        download("/broken.bin");
        assertTrue(closed[0]);
        // The deleted URI is the row the failed write went to, so no partial file stays in
        // Downloads.
        assertEquals(entry, resolver.getDeletedUris().get(0));
    }
}
