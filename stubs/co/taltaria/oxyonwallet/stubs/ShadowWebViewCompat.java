package co.taltaria.oxyonwallet.stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the System WebView's message listeners and document-start scripts behind Jetpack
 * WebKit's WebViewCompat: keeps them per WebView, so that a test can play a page, handing its
 * messages to a named listener (with a {@link PageReplyProxy}) and reading the scripts it gets.
 */
@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
  private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new HashMap<>();
  private static final Map<WebView, List<String>> scripts = new HashMap<>();

  @Implementation
  protected static void addWebMessageListener(WebView view, String name, Set<String> allowedOriginRules,
      WebViewCompat.WebMessageListener listener) {
    listeners.computeIfAbsent(view, key -> new HashMap<>()).put(name, listener);
  }

  @Implementation
  protected static void removeWebMessageListener(WebView view, String name) {
    listeners.getOrDefault(view, new HashMap<>()).remove(name);
  }

  @Implementation
  protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
      Set<String> allowedOriginRules) {
    List<String> added = scripts.computeIfAbsent(view, key -> new ArrayList<>());
    added.add(script);
    return () -> added.remove(script);
  }

  /** The listener the app added to this WebView under that name, or null. */
  public static WebViewCompat.WebMessageListener getListener(WebView view, String name) {
    return listeners.getOrDefault(view, Map.of()).get(name);
  }

  /** The document-start scripts this WebView has now. */
  public static List<String> getDocumentStartScripts(WebView view) {
    return new ArrayList<>(scripts.getOrDefault(view, List.of()));
  }

  @Resetter
  public static void reset() {
    listeners.clear();
    scripts.clear();
  }
}
