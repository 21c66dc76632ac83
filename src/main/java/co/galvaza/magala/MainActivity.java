/*
 * Hosts the site in a JavaScript-enabled WebView and attaches three handlers to it. A
 * WebChromeClient swaps a full-screen view into a separate container and back. The activity
 * itself, as DownloadListener, hands each download to a new MshDownloadThread. MshBridge.sWebView
 * is a static that lets that thread reach the page. Permissions are requested before the home page
 * loads.
 */
package co.galvaza.magala;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the site in a WebView; downloads go to MshDownloadThread, full-screen video to its container. */
public class MainActivity extends Activity implements DownloadListener {
    static final String HOME_URL = "https://galvaza.co/";

    private WebView webView;
    private ViewGroup fullscreenContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient, even this default one, keeps link navigation inside this WebView
        // instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullscreenContainer.addView(view);
                fullscreenContainer.setVisibility(View.VISIBLE);
                // The WebView is hidden so the container is the only visible content, and
                // onHideCustomView reverses all three steps; the callback is never kept.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                // Emptying the container means the next onShowCustomView starts with no leftover
                // child.
                fullscreenContainer.removeAllViews();
                fullscreenContainer.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        webView.setDownloadListener(this);
        // This is a static, so it always points at the WebView of the most recently created
        // activity.
        MshBridge.sWebView = webView;
        // The result is not awaited, so the page loads whether or not the user grants. API 33+
        // asks for notifications and 23–28 for storage writes; 29–32 and below 23 ask for nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        webView.loadUrl(HOME_URL);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The name comes from the Content-Disposition, URL and MIME type; a URL ending "/file.bin"
        // with no disposition gives "file.bin". userAgent and contentLength are ignored.
        new MshDownloadThread(this, url, URLUtil.guessFileName(url, contentDisposition, mimeType)).start();
    }
}
