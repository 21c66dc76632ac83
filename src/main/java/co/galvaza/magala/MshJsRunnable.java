/*
 * The script is evaluated with a null result callback, so whatever it returns is dropped; the
 * WebView is fixed at construction.
 */
package co.galvaza.magala;

import android.webkit.WebView;

/** Runs one script in a WebView; posted to the UI thread. */
public class MshJsRunnable implements Runnable {
    private final WebView webView;
    private final String js;

    public MshJsRunnable(WebView webView, String js) {
        this.webView = webView;
        this.js = js;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(js, null);
    }
}
