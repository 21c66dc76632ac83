/*
 * Launches MainActivity under Robolectric through the package's launcher intent. It then checks
 * the WebView setup, and checks the full-screen swap by calling the installed WebChromeClient
 * directly. Each test builds its own activity through launch(), which also asserts that the
 * manifest's launcher resolves to MainActivity.
 */
package co.galvaza.magala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.galvaza.magala");
        // This fails if the launcher entry names another activity; with no launcher entry,
        // getLaunchIntentForPackage gives null and the test fails here.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start and resume, so onCreate has already loaded HOME_URL and set
        // MshBridge.sWebView before any assertion.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherStartsTheHomePageWithJavaScript() {
        WebView webView = launch().findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(MainActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
        // MshBridge.sWebView is overwritten on each launch, so it must match this activity's
        // WebView rather than one from an earlier test.
        assertSame(webView, MshBridge.sWebView);
    }

    @Test
    public void fullScreenViewShowsInItsContainerAndHidesAgain() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        ViewGroup container = activity.findViewById(R.id.fullscreen_container);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);

        // A null callback is enough because the handler never uses it.
        client.onShowCustomView(video, null);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        client.onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
