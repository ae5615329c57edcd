package co.taltaria.oxyonwallet.stubs;

import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the System WebView's feature list behind Jetpack WebKit: the message listener and
 * document-start scripts are supported, as on a current WebView; nothing else is.
 */
@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
  private static final Set<String> SUPPORTED =
      Set.of(WebViewFeature.WEB_MESSAGE_LISTENER, WebViewFeature.DOCUMENT_START_SCRIPT);

  @Implementation
  protected static boolean isFeatureSupported(String feature) {
    return SUPPORTED.contains(feature);
  }
}
