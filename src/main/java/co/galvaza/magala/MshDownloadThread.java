/*
 * Downloads one URL on a background thread into the public Downloads folder, reporting progress
 * through a notification and through JavaScript callbacks in a shared WebView. run opens an HTTP
 * connection that carries the WebView's cookies for the URL, opens an output target with
 * openOutput, and copies bytes with pump, which drives notifyProgress and emitProgress. On success
 * the MediaStore entry is published, a final notification is posted and the page is told true. On
 * any failure the partial output is removed, the page is told false and the URL is handed to an
 * external browser.
 */
package co.galvaza.magala;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MshDownloadThread extends Thread {
    private final Activity activity;
    private final String url;
    private final String filename;
    /**
     * Set only on Android Q and later, when openOutput inserts a MediaStore row; non-null means
     * there is a row to publish or delete.
     */
    private Uri pendingUri;
    /**
     * Set only below Android Q, to the target file in the Downloads directory, so discardOutput
     * can delete it after a failure.
     */
    private File outFile;

    public MshDownloadThread(Activity activity, String url, String filename) {
        this.activity = activity;
        this.url = url;
        this.filename = filename;
    }

    /**
     * Called before every notification; creating a channel whose id already exists is harmless on
     * O and later, and below O channels do not exist, so nothing is done.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        "msh_downloads", "التنزيلات", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * Posts or replaces the ongoing notification for id, and setOnlyAlertOnce keeps repeated
     * updates silent. Any failure is swallowed so that progress reporting cannot abort the
     * download.
     */
    private void notifyProgress(int id, int percent, boolean indeterminate) {
        try {
            ensureChannel();
            NotificationCompat.Builder b = new NotificationCompat.Builder(activity, "msh_downloads")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(filename)
                    .setContentText("جارٍ التنزيل...")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setProgress(100, percent, indeterminate);
            NotificationManagerCompat.from(activity).notify(id, b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * Uses the same id as the progress notification, so it replaces that notification;
     * setProgress(0, 0, false) removes the bar, and the notification becomes dismissable.
     */
    private void notifyFinal(int id, int icon, String text) {
        try {
            ensureChannel();
            NotificationCompat.Builder b = new NotificationCompat.Builder(activity, "msh_downloads")
                    .setSmallIcon(icon)
                    .setContentTitle(filename)
                    .setContentText(text)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false);
            NotificationManagerCompat.from(activity).notify(id, b.build());
        } catch (Throwable ignore) {}
    }

    private void openExternalBrowser(String u) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Throwable ignore) {}
    }

    private OutputStream openOutput(String filename) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: write via MediaStore, marked pending until the download completes
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 keeps the entry hidden from other apps until finalizePending sets it to
            // 0.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            pendingUri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            return activity.getContentResolver().openOutputStream(pendingUri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, filename);
            // Appending the separator makes the prefix test match only paths inside dir. A name
            // such as ../x, whose canonical path leaves Downloads, therefore throws and sends run
            // into its fallback.
            String base = dir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(base)) throw new Exception();
            outFile = f;
            return new FileOutputStream(f);
        }
    }

    private void finalizePending() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pendingUri != null) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                activity.getContentResolver().update(pendingUri, cv, null, null);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * total is the Content-Length, which is -1 when unknown; in that case no percentage is sent
     * and the notification stays indeterminate. readSum is a long, so readSum * 100 cannot
     * overflow. Example: with total 200000, the first 8192-byte read gives 819200 / 200000 = 4.
     * Updates go out only when that integer percent changes.
     */
    private void pump(InputStream in, OutputStream out, int total, int notifId) throws Exception {
        byte[] buf = new byte[8192];
        long readSum = 0;
        int lastPct = -1;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            readSum += n;
            if (total > 0) {
                int pct = (int)(readSum * 100 / total);
                if (pct != lastPct) {
                    lastPct = pct;
                    notifyProgress(notifId, pct, false);
                    emitProgress(pct);
                }
            }
        }
    }

    private void emitProgress(int pct) {
        emitJs("try{window.__mshDLProgress&&window.__mshDLProgress(" + pct + ")}catch(e){}");
    }

    private void emitDone(boolean ok) {
        emitJs(ok ? "try{window.__mshDLDone&&window.__mshDLDone(true)}catch(e){}" :
                    "try{window.__mshDLDone&&window.__mshDLDone(false)}catch(e){}");
    }

    /**
     * Wraps the script and the WebView from MshBridge.sWebView in an MshJsRunnable and posts it to
     * the UI thread. When no WebView is registered, the event is dropped.
     */
    private void emitJs(String js) {
        try {
            WebView wv = MshBridge.sWebView;
            if (wv != null && activity != null) {
                activity.runOnUiThread(new MshJsRunnable(wv, js));
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public void run() {
        // Masking with 0x7fffffff clears the sign bit, so the notification id is a non-negative
        // int taken from the start time.
        int notifId = (int)(System.currentTimeMillis() & 0x7fffffff);
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            ensureChannel();
            notifyProgress(notifId, 0, true);

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            // Sends the cookies the WebView holds for this URL with the request.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            // Any status other than 200 throws into the fallback below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception();
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            out = openOutput(filename);
            pump(in, out, total, notifId);
            // The output is flushed and closed before finalizePending, so the MediaStore entry is
            // published only after every byte is written.
            out.flush(); out.close(); in.close(); conn.disconnect();
            finalizePending();
            notifyFinal(notifId, android.R.drawable.stat_sys_download_done, "✅ تم تنزيل الملف");
            emitDone(true);
        } catch (Throwable e) {
            // Internal download failed: fall back to the system browser
            safeDisconnect(conn);
            // The partial output is removed before the browser fallback starts its own download.
            discardOutput(out);
            notifyFinal(notifId, android.R.drawable.stat_notify_error, "⚠ تعذر التنزيل الداخلي");
            emitDone(false);
            openExternalBrowser(url);
        }
    }

    private void safeDisconnect(HttpURLConnection c) {
        try { if (c != null) c.disconnect(); } catch (Throwable ignore) {}
    }

    /**
     * First closes the stream, then removes partial output. On Q and later it deletes the pending
     * row if one was inserted; otherwise it deletes the file, but only when that file's stream had
     * been opened.
     */
    private void discardOutput(OutputStream out) {
        try { if (out != null) out.close(); } catch (Throwable ignore) {}
        try {
            if (pendingUri != null) activity.getContentResolver().delete(pendingUri, null, null);
            else if (out != null && outFile != null) outFile.delete();
        } catch (Throwable ignore) {}
    }
}
