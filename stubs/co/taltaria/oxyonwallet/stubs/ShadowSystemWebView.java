package co.taltaria.oxyonwallet.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's Android System WebView package, which Robolectric doesn't have:
 * an installed WebView recent enough for Capacitor's start-up check. Everything else is
 * Robolectric's own ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.200";
    return info;
  }
}
