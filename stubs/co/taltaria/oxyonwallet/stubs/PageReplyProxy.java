package co.taltaria.oxyonwallet.stubs;

import androidx.webkit.JavaScriptReplyProxy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for a page's end of a message listener's channel: records what the app posts back. */
public class PageReplyProxy extends JavaScriptReplyProxy {
  private final List<String> messages = new ArrayList<>();

  @Override
  public synchronized void postMessage(String message) {
    messages.add(message);
  }

  @Override
  public void postMessage(byte[] message) {
    postMessage(new String(message, StandardCharsets.UTF_8));
  }

  /** What the app has posted so far, oldest first. */
  public synchronized List<String> messages() {
    return new ArrayList<>(messages);
  }
}
