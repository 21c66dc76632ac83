/*
 * Set in MainActivity.onCreate and overwritten by every later activity.
 */
package co.galvaza.magala;

import android.webkit.WebView;

/** Holds the page's WebView, to which MshDownloadThread sends its JavaScript callbacks. */
public class MshBridge {
    public static WebView sWebView;
}
