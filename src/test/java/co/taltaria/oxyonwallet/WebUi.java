package co.taltaria.oxyonwallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import co.taltaria.oxyonwallet.stubs.PageReplyProxy;
import co.taltaria.oxyonwallet.stubs.ShadowWebViewCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the app's web UI under Robolectric: starts MainActivity and calls its plugins as the
 * bundled page does, with messages to Capacitor's "androidBridge" listener, and reads the answers
 * and events that come back, through the page's reply proxy or, before Capacitor has stored that
 * proxy, through window.Capacitor.fromNative(...).
 */
final class WebUi {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  private final PageReplyProxy page = new PageReplyProxy();
  private final List<JSONObject> legacyAnswers = new ArrayList<>();
  private String lastScript;
  private int nextCallbackId = 1;

  private WebUi(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  static WebUi start() {
    return new WebUi(null);
  }

  static WebUi start(Intent intent) {
    return new WebUi(intent);
  }

  /** Calls a plugin method and waits for its answer: {"success":..,"data"|"error":..}. */
  JSONObject call(String plugin, String method, JSObject options) {
    String callbackId = send(plugin, method, options);
    return await(answer -> callbackId.equals(answer.optString("callbackId")));
  }

  /** Subscribes to a plugin's event; each event comes back as an answer to the returned id. */
  String listen(String plugin, String event) {
    return send(plugin, "addListener", new JSObject().put("eventName", event));
  }

  /** The data of each event received so far for a subscription, oldest first. */
  List<JSONObject> events(String subscription) {
    List<JSONObject> data = new ArrayList<>();
    for (JSONObject answer : answers()) {
      if (subscription.equals(answer.optString("callbackId"))) data.add(answer.optJSONObject("data"));
    }
    return data;
  }

  /** Waits for a first event of a subscription and returns its data. */
  JSONObject awaitEvent(String subscription) {
    return await(answer -> subscription.equals(answer.optString("callbackId"))).optJSONObject("data");
  }

  /** Runs what the app has posted to the main thread. */
  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String send(String plugin, String method, JSObject options) {
    String callbackId = String.valueOf(nextCallbackId++);
    JSObject message = new JSObject()
        .put("type", "message").put("callbackId", callbackId)
        .put("pluginId", plugin).put("methodName", method).put("options", options);
    post(webView, "androidBridge", message.toString(), "https://localhost", true, page);
    return callbackId;
  }

  /** Hands a page's message to the listener the app added to that WebView under that name. */
  static void post(WebView view, String listener, String data, String origin, boolean mainFrame,
      JavaScriptReplyProxy proxy) {
    ShadowWebViewCompat.getListener(view, listener)
        .onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame, proxy);
  }

  /** A WebView's request for that address. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private JSONObject await(Predicate<JSONObject> wanted) {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      for (JSONObject answer : answers()) {
        if (wanted.test(answer)) return answer;
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("No answer from the app.");
  }

  private List<JSONObject> answers() {
    idle();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (script != null && !script.equals(lastScript) && script.startsWith(prefix)) {
      legacyAnswers.add(json(script.substring(prefix.length(), script.length() - 1)));
    }
    lastScript = script;
    List<JSONObject> answers = new ArrayList<>(legacyAnswers);
    for (String message : page.messages()) answers.add(json(message));
    return answers;
  }

  private static JSONObject json(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      throw new AssertionError(text, e);
    }
  }
}
