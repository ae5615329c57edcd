package co.taltaria.oxyonwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import co.taltaria.oxyonwallet.stubs.PageReplyProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DappBridge's rules for what a page may say and when it is answered. */
@RunWith(RobolectricTestRunner.class)
public class DappBridgeTest {
  private static final String ORIGIN = "https://dapp.example";
  private static final String TOKEN = "0123456789abcdef0123456789abcdef";

  private final List<String> heard = new ArrayList<>();
  private final List<String> requestIds = new ArrayList<>();
  private final PageReplyProxy page = new PageReplyProxy();
  private WebView view;
  private DappBridge bridge;

  @Before
  public void install() {
    view = new WebView(RuntimeEnvironment.getApplication());
    view.loadUrl(ORIGIN + "/app");
    bridge = new DappBridge(view, new DappBridge.Listener() {
      @Override public void onRequest(String id, String origin, String method, JSONArray params, String network) {
        requestIds.add(id);
        heard.add("wallet " + method);
      }
      @Override public void onXyoClientWanted() { heard.add("xyo"); }
      @Override public void onRequestsDropped(List<String> ids, String reason) { heard.add("dropped " + ids.size()); }
      @Override public void onRejected(String reason) { heard.add(reason); }
    });
    assertTrue(bridge.install("/* page */"));
  }

  @Test
  public void rejectsMessagesFromAnythingButTheDisplayedHttpsMainFrame() {
    post(page, hello(), ORIGIN, false);
    post(page, hello(), "http://dapp.example", true);
    post(page, hello(), "https://other.example", true);
    post(page, "x".repeat(DappBridge.MAX_MESSAGE_CHARS + 1), ORIGIN, true);
    post(page, "{\"type\":\"hello\",\"token\":\"short\"}", ORIGIN, true);
    post(page, "not json", ORIGIN, true);
    assertEquals(List.of("subframe", "origin http://dapp.example", "not the displayed page", "size", "token",
        "malformed"), heard);
    assertEquals(List.of(), page.messages());
  }

  @Test
  public void answersBadRequestsWithErrorsAndNeverTheWallet() throws Exception {
    post(page, hello(), ORIGIN, true);
    post(page, request("1", "1bad"), ORIGIN, true);
    assertEquals(-32600, error(page, 0).getInt("code"));

    post(page, request("2", "eth_call"), ORIGIN, true);
    post(page, request("2", "eth_call"), ORIGIN, true);
    assertEquals("Duplicate request id.", error(page, 1).getString("message"));

    for (int i = 3; i <= 33; i++) post(page, request(String.valueOf(i), "eth_call"), ORIGIN, true);
    assertEquals(32, bridge.pendingIds().size());
    post(page, request("34", "eth_call"), ORIGIN, true);
    assertEquals(-32005, error(page, 2).getInt("code"));
    assertEquals(List.of("request shape", "duplicate id", "too many"), withoutWalletRequests());
  }

  @Test
  public void answersOnlyTheCurrentDocument() throws Exception {
    post(page, hello(), ORIGIN, true);
    post(page, request("1", "eth_call"), ORIGIN, true);
    PageReplyProxy next = new PageReplyProxy();
    post(next, "{\"type\":\"hello\",\"token\":\"fedcba9876543210fedcba9876543210\"}", ORIGIN, true);
    assertTrue(heard.contains("dropped 1"));

    post(page, request("2", "eth_call"), ORIGIN, true);
    assertEquals(4100, error(page, 0).getInt("code"));
    assertFalse(bridge.respond(requestIds.get(0), new JSONObject().put("result", 1)));
    assertEquals(1, page.messages().size());
    assertFalse(bridge.emit("https://other.example", "chainChanged", "0x1"));
    assertTrue(bridge.emit(ORIGIN, "chainChanged", "0x1"));
    assertEquals(1, next.messages().size());
  }

  private void post(PageReplyProxy proxy, String message, String origin, boolean mainFrame) {
    bridge.onPostMessage(view, new WebMessageCompat(message), Uri.parse(origin), mainFrame, proxy);
  }

  private List<String> withoutWalletRequests() {
    List<String> rest = new ArrayList<>(heard);
    rest.removeIf(entry -> entry.startsWith("wallet "));
    return rest;
  }

  private static String hello() {
    return "{\"type\":\"hello\",\"token\":\"" + TOKEN + "\"}";
  }

  private static String request(String id, String method) {
    return "{\"type\":\"request\",\"token\":\"" + TOKEN + "\",\"id\":\"" + id + "\",\"method\":\"" + method
        + "\",\"params\":[]}";
  }

  private static JSONObject error(PageReplyProxy proxy, int index) throws Exception {
    return new JSONObject(proxy.messages().get(index)).getJSONObject("error");
  }
}
