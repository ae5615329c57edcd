package co.taltaria.oxyonwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.taltaria.oxyonwallet.stubs.PageReplyProxy;
import co.taltaria.oxyonwallet.stubs.ShadowWebViewCompat;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The GeoWalletBrowser plugin's jobs, called as the web UI calls them, with a dApp page played through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class GeoWalletBrowserTest {
  private static final String DAPP = "https://dapp.example/app";
  private static final String ORIGIN = "https://dapp.example";
  private static final String TOKEN = "0123456789abcdef0123456789abcdef";

  private WebUi ui;
  private final PageReplyProxy page = new PageReplyProxy();

  @Before
  public void start() {
    ui = WebUi.start();
  }

  @Test
  public void isAvailableAndOpensOnlyHttpsPagesWithThePageScript() throws Exception {
    JSONObject available = browser("isAvailable", new JSObject()).getJSONObject("data");
    assertTrue(available.getBoolean("available"));
    assertEquals("", available.getString("reason"));

    JSONObject refused = browser("open", new JSObject().put("url", "http://dapp.example/"));
    assertEquals("NOT_ALLOWED", refused.getJSONObject("error").getString("code"));
    assertNull(dappView());

    String navigation = ui.listen("GeoWalletBrowser", "browserNavigation");
    WebView view = open();
    assertEquals(View.VISIBLE, overlay().getVisibility());
    assertEquals(List.of(asset("public/dapp/dapp-page.js")), ShadowWebViewCompat.getDocumentStartScripts(view));
    assertEquals(DAPP, shadowOf(view).getLastLoadedUrl());
    List<JSONObject> navigations = ui.events(navigation);
    assertEquals(DAPP, navigations.get(navigations.size() - 1).getString("url"));
  }

  @Test
  public void relaysProviderRequestsResponsesEventsAndTheXyoClient() throws Exception {
    WebView view = open();
    String requests = ui.listen("GeoWalletBrowser", "providerRequest");
    fromPage(view, "{\"type\":\"hello\",\"token\":\"" + TOKEN + "\"}");
    fromPage(view, request("7", "\"xyoNetwork\":\"mainnet\""));

    JSONObject request = ui.awaitEvent(requests);
    assertEquals(ORIGIN, request.getString("origin"));
    assertEquals("eth_requestAccounts", request.getString("method"));
    assertEquals(0, request.getJSONArray("params").length());
    assertEquals("mainnet", request.getString("xyoNetwork"));

    JSObject answer = new JSObject().put("requestId", request.getString("requestId"))
        .put("response", new JSObject().put("result", new JSONArray().put("0xabc")));
    assertTrue(delivered(browser("respond", answer)));
    assertFalse(delivered(browser("respond", answer)));
    assertEquals(List.of("{\"type\":\"response\",\"id\":\"7\",\"result\":[\"0xabc\"]}"), page.messages());

    assertTrue(delivered(browser("emitProviderEvent",
        new JSObject().put("origin", ORIGIN).put("event", "accountsChanged").put("data", "0xabc"))));
    assertEquals("{\"type\":\"event\",\"event\":\"accountsChanged\",\"data\":\"0xabc\"}", page.messages().get(1));
    assertFalse(browser("emitProviderEvent", new JSObject().put("origin", "").put("event", "x")).getBoolean("success"));

    fromPage(view, "{\"type\":\"xyoClient\",\"token\":\"" + TOKEN + "\"}");
    assertEquals(asset("public/dapp/xyo-client.js"), shadowOf(view).getLastEvaluatedJavascript());
  }

  @Test
  public void policesNavigationAndDropsPendingRequests() throws Exception {
    WebView view = open();
    String blocked = ui.listen("GeoWalletBrowser", "navigationBlocked");
    String dropped = ui.listen("GeoWalletBrowser", "requestsDropped");
    WebViewClient client = shadowOf(view).getWebViewClient();
    fromPage(view, "{\"type\":\"hello\",\"token\":\"" + TOKEN + "\"}");
    fromPage(view, request("1", null));

    assertFalse(client.shouldOverrideUrlLoading(view, WebUi.request("https://dapp.example/next", true)));
    assertFalse(client.shouldOverrideUrlLoading(view, WebUi.request("http://ads.example/", false)));
    assertTrue(client.shouldOverrideUrlLoading(view, WebUi.request("intent://evil", true)));
    assertEquals("intent://evil", ui.awaitEvent(blocked).getString("url"));

    client.onPageStarted(view, "http://evil.example/", null);
    assertEquals(DappOriginPolicy.blockedMessage("http://evil.example/"), ShadowToast.getTextOfLatestToast());
    assertEquals("http://evil.example/", ui.events(blocked).get(1).getString("url"));
    JSONObject drop = ui.awaitEvent(dropped);
    assertEquals(1, drop.getJSONArray("requestIds").length());

    fromPage(view, "{\"type\":\"hello\",\"token\":\"" + TOKEN + "\"}");
    fromPage(view, request("2", null));
    client.onReceivedError(view, WebUi.request("https://cdn.example/x.js", false), error());
    assertEquals(1, ui.events(dropped).size());
    client.onReceivedError(view, WebUi.request(DAPP, true), error());
    ui.idle();
    assertEquals("The page failed to load.", ui.events(dropped).get(1).getString("reason"));

    String closed = ui.listen("GeoWalletBrowser", "browserClosed");
    assertTrue(client.onRenderProcessGone(view, null));
    ui.awaitEvent(closed);
    assertNull(dappView());
    assertTrue(shadowOf(view).wasDestroyCalled());
  }

  @Test
  public void navigatesWithTheToolbarAndTheWebUi() throws Exception {
    WebView view = open();
    shadowOf(view).pushEntryToHistory(DAPP);
    shadowOf(view).pushEntryToHistory("https://dapp.example/second");
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://dapp.example/second");
    assertEquals("\uD83D\uDD12 dapp.example", originView().getText().toString());

    browser("goBack", new JSObject());
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    browser("goForward", new JSObject());
    assertEquals(1, shadowOf(view).getGoForwardInvocations());
    browser("reload", new JSObject());
    toolbarButton("Reload").performClick();
    assertEquals(2, shadowOf(view).getReloadInvocations());
    toolbarButton("Back").performClick();
    assertEquals(2, shadowOf(view).getGoBackInvocations());
    toolbarButton("Forward").performClick();
    assertEquals(2, shadowOf(view).getGoForwardInvocations());
  }

  @Test
  public void backGoesToTheApprovalThenHistoryThenCloses() throws Exception {
    WebView view = open();
    shadowOf(view).pushEntryToHistory(DAPP);
    shadowOf(view).pushEntryToHistory("https://dapp.example/second");
    String approvalBack = ui.listen("GeoWalletBrowser", "approvalBack");
    String closed = ui.listen("GeoWalletBrowser", "browserClosed");

    browser("setApprovalActive", new JSObject().put("active", true));
    ui.activity.getOnBackPressedDispatcher().onBackPressed();
    ui.awaitEvent(approvalBack);
    assertEquals(0, shadowOf(view).getGoBackInvocations());

    browser("setApprovalActive", new JSObject().put("active", false));
    ui.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(view).getGoBackInvocations());

    ui.activity.getOnBackPressedDispatcher().onBackPressed();
    ui.awaitEvent(closed);
    assertNull(dappView());
  }

  @Test
  public void closesHidesAndShowsTheOverlay() throws Exception {
    WebView view = open();
    String closed = ui.listen("GeoWalletBrowser", "browserClosed");
    browser("hide", new JSObject());
    assertEquals(View.GONE, overlay().getVisibility());
    browser("show", new JSObject());
    assertEquals(View.VISIBLE, overlay().getVisibility());

    browser("close", new JSObject());
    browser("close", new JSObject());
    assertNull(dappView());
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertEquals(1, ui.events(closed).size());
  }

  @Test
  public void chromeClientDeniesPermissionsLocationAndFiles() {
    WebChromeClient chrome = shadowOf(open()).getWebChromeClient();
    List<Object> answers = new ArrayList<>();
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { answers.add("grant"); }
      @Override public void deny() { answers.add("deny"); }
    });
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN, new GeolocationPermissions.Callback() {
      @Override public void invoke(String origin, boolean allow, boolean retain) {
        answers.add(allow || retain ? "allow" : "deny location");
      }
    });
    assertTrue(chrome.onShowFileChooser(null, files -> answers.add(files == null ? "no files" : "files"), null));
    assertEquals(List.of("deny", "deny location", "no files"), answers);
  }

  @Test
  public void deepLinksOpenOnlyHttpsTargets() throws Exception {
    ui = WebUi.start(link("io.oxyon.wallet://browse?url=" + Uri.encode(DAPP)));
    String links = ui.listen("GeoWalletBrowser", "openLink");
    assertEquals(DAPP, ui.awaitEvent(links).getString("url"));

    ui.controller.newIntent(link("io.oxyon.wallet://browse?url=" + Uri.encode("http://dapp.example/")));
    ui.controller.newIntent(link("io.oxyon.wallet://browse?url=" + Uri.encode("https://other.example/")));
    ui.idle();
    assertEquals(2, ui.events(links).size());
    assertEquals("https://other.example/", ui.events(links).get(1).getString("url"));
  }

  @Test
  public void pausesResumesAndDestroysTheDappView() {
    WebView view = open();
    ui.controller.pause();
    assertTrue(shadowOf(view).wasOnPauseCalled());
    ui.controller.resume();
    assertTrue(shadowOf(view).wasOnResumeCalled());
    ui.controller.pause().stop().destroy();
    assertTrue(shadowOf(view).wasDestroyCalled());
  }

  private JSONObject browser(String method, JSObject options) {
    return ui.call("GeoWalletBrowser", method, options);
  }

  private WebView open() {
    try {
      assertTrue(browser("open", new JSObject().put("url", DAPP)).getBoolean("success"));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return dappView();
  }

  private void fromPage(WebView view, String message) {
    WebUi.post(view, DappBridge.BRIDGE_OBJECT, message, ORIGIN, true, page);
  }

  private static String request(String id, String extra) {
    return "{\"type\":\"request\",\"token\":\"" + TOKEN + "\",\"id\":\"" + id
        + "\",\"method\":\"eth_requestAccounts\",\"params\":[]" + (extra == null ? "" : "," + extra) + "}";
  }

  private static boolean delivered(JSONObject answer) throws Exception {
    return answer.getJSONObject("data").getBoolean("delivered");
  }

  private ViewGroup overlay() {
    ViewGroup content = ui.activity.findViewById(android.R.id.content);
    View last = content.getChildAt(content.getChildCount() - 1);
    return last.findViewById(com.getcapacitor.android.R.id.webview) == null ? (ViewGroup) last : null;
  }

  private WebView dappView() {
    ViewGroup overlay = overlay();
    return overlay == null ? null : find(overlay, WebView.class);
  }

  private TextView originView() {
    return find(overlay(), TextView.class);
  }

  private View toolbarButton(String description) {
    ArrayList<View> found = new ArrayList<>();
    overlay().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found.get(0);
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view) && !(view instanceof android.widget.Button)) return type.cast(view);
    if (!(view instanceof ViewGroup) || view instanceof WebView) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  private static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  private static WebResourceError error() {
    return new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
  }

  private String asset(String path) throws Exception {
    try (InputStream in = ui.activity.getAssets().open(path)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
