/*
 * Robolectric test of the app's main activity, with a `launch()` helper that the plugin tests also
 * use to start the app. The test checks three things: the Capacitor bridge has the AppUpdater
 * plugin, the WebView loaded the bridge's app URL, and regaining window focus puts the status bar
 * back to non-light and the navigation bar to light.
 */
package mg.groupecpe.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Launches MainActivity as Android does, on a device whose WebView package is given. */
  public static MainActivity launch() {
    // The WebView package is set before `setup()`, which runs create, start and resume, so the
    // activity sees it from its first lifecycle step.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startsTheBridgeWithAppUpdaterAndStylesTheBars() {
    MainActivity activity = launch();
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("AppUpdater"));
    // The WebView's last loaded URL matching the bridge's app URL shows that the bridge loaded its
    // page at startup.
    assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());

    WindowInsetsControllerCompat bars =
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    assertFalse(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());

    // Both flags are set opposite to the expected styling. Losing focus must leave them alone,
    // while gaining focus must restore them.
    bars.setAppearanceLightStatusBars(true);
    bars.setAppearanceLightNavigationBars(false);
    activity.onWindowFocusChanged(false);
    assertTrue(bars.isAppearanceLightStatusBars());
    activity.onWindowFocusChanged(true);
    assertFalse(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());
  }
}
