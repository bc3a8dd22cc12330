/*
 * Robolectric test that boots MainActivity with a WebView package set up in advance. Through the
 * Bridge it checks that the WebView loaded the app URL, that the local server serves the web app's
 * index page, that the PushNotifications plugin is registered, and that the window draws edge to
 * edge. Other tests reuse start() whenever they need a live bridge.
 */
package city.waffle.manager.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the README's start command does, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity on a device whose WebView is version 140. */
    public static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        // Set before buildActivity so that the package is already in place when MainActivity
        // creates its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives create, start and resume, so the bridge exists by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithTheWebAppAndThePlugin() throws IOException {
        MainActivity activity = start();
        Bridge bridge = activity.getBridge();
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        // Requests the start URL plus "/" from the bridge's local server as a main-frame GET, as
        // the WebView would, so the HTML comes from that server rather than a network fetch.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // getPlugin looks up the handle registered under the name "PushNotifications"; getInstance
        // returns the loaded plugin object behind it.
        Object plugin = bridge.getPlugin("PushNotifications").getInstance();
        System.out.println("Start URL: " + bridge.getAppUrl() + " (the WebView loaded " + url + ")");
        System.out.println("Plugin PushNotifications: " + plugin.getClass().getName());

        // The URL the WebView actually loaded must equal the bridge's app URL, not just resemble
        // it.
        assertEquals(bridge.getAppUrl(), url);
        assertTrue(html, html.contains("<h1>Waffle Manager</h1>"));
        assertTrue(plugin instanceof PushNotificationsPlugin);
        // EdgeToEdge: the window draws behind the system bars and the display cutout.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
