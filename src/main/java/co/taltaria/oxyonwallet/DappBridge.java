package co.taltaria.oxyonwallet;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host side of the dapp browser's injected transport.
 *
 * <p>Page messages arrive through Jetpack WebKit's {@code WebMessageListener},
 * installed together with a document-start script. Every message is checked
 * for main-frame origin, the displayed page, the current document token and
 * its shape before it reaches the host; answers and events go back through
 * the page's reply proxy.
 */
final class DappBridge {

    /** The injected object name. */
    static final String BRIDGE_OBJECT = "OxyonWalletBridge";
    /** Hard caps so a hostile page can't exhaust us. */
    static final int MAX_IN_FLIGHT = 32;
    static final int MAX_MESSAGE_CHARS = 2_000_000;

    /** Host listener. */
    interface Listener {
        /**
         * A validated request from the current document.
         * {@code id} is the host-side request id to pass to {@link #respond}.
         */
        void onRequest(String id, String origin, String method,
                       JSONArray params, String networkSelection);

        /** The current document asked for the XYO client. */
        void onXyoClientWanted();

        /**
         * Pending requests were torn down (navigation/destroy) with no
         * response possible.
         */
        void onRequestsDropped(List<String> requestIds, String reason);

        /** Something was rejected without touching the wallet. */
        void onRejected(String reason);
    }

    private final WebView webView;
    private final Listener listener;

    private boolean installed;
    private ScriptHandler scriptHandler;

    // --- current document identity (page-provenance) ---
    private JavaScriptReplyProxy docProxy;
    private String docToken;
    private String docOrigin;
    private boolean docWantedXyo;

    /** Host-side request ids are opaque and never the page's id. */
    private final Map<String, Pending> pending = new HashMap<>();

    /**
     * Captures the proxy, token and origin at request time, so respond can confirm the same
     * document is still showing.
     */
    private static final class Pending {
        final JavaScriptReplyProxy proxy;
        final String token;
        final String origin;
        final String pageId;
        Pending(JavaScriptReplyProxy proxy, String token, String origin, String pageId) {
            this.proxy = proxy;
            this.token = token;
            this.origin = origin;
            this.pageId = pageId;
        }
    }

    DappBridge(WebView webView, Listener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    /** Whether this WebView has the WebKit first-class message channel. */
    static boolean isSupported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    }

    /**
     * Install the listener + document-start script once.
     *
     * @return false if the host WebView cannot provide the channel.
     */
    boolean install(String documentStartScript) {
        // A repeat call returns true even if it is given an empty script.
        if (installed) return true;
        if (!isSupported() || documentStartScript.isEmpty()) return false;

        final Set<String> allWildcard = Collections.singleton("*");
        // All document trust is owned by onPostMessage(), which
        // validates every origin and message shape.
        WebViewCompat.addWebMessageListener(webView, BRIDGE_OBJECT, allWildcard, this::onPostMessage);
        scriptHandler = WebViewCompat.addDocumentStartJavaScript(
                webView, documentStartScript, allWildcard);
        // This is set only after both registrations have been made, so a false return leaves
        // nothing registered.
        installed = true;
        return true;
    }

    boolean isInstalled() { return installed; }

    /** The host-derived origin of the current trusted document, or null. */
    String currentOrigin() { return docOrigin; }

    // --- inbound -------------------------------------------------------

    void onPostMessage(WebView view, WebMessageCompat message,
                       Uri sourceOrigin, boolean isMainFrame,
                       JavaScriptReplyProxy replyProxy) {
        // Subframe messages are rejected before anything is parsed, and they get no reply.
        if (!isMainFrame) { listener.onRejected("subframe"); return; }
        // Trust comes from the HOST's origin for that reply proxy, not
        // from anything the message says about itself.
        final String origin = DappOriginPolicy.httpsOrigin(sourceOrigin.toString());
        if (origin == null) { listener.onRejected("origin " + sourceOrigin); return; }
        // The sender must still be the page currently displayed.
        if (!origin.equals(DappOriginPolicy.httpsOrigin(view.getUrl()))) {
            listener.onRejected("not the displayed page");
            return; }
        if (message.getType() != WebMessageCompat.TYPE_STRING) {
            listener.onRejected("not a string"); return; }

        final String raw = message.getData();
        // Length is counted in UTF-16 chars and checked before parsing, so an oversized payload is
        // never handed to the JSON parser.
        if (raw == null || raw.length() > MAX_MESSAGE_CHARS) {
            listener.onRejected("size"); return;
        }
        final JSONObject doc;
        try {
            doc = new JSONObject(raw);
        } catch (JSONException e) {
            listener.onRejected("malformed"); return;
        }

        final String type = doc.optString("type", "");
        final String token = doc.optString("token", "");
        // Tokens must be 16 to 64 chars. This check runs before the type is inspected, so hello
        // messages are held to it too.
        if (token.length() < 16 || token.length() > 64) {
            listener.onRejected("token"); return;
        }

        // A hello establishes the document; a repeated hello from the
        // same document changes nothing.
        if ("hello".equals(type)) {
            // The proxy is compared by reference. A hello that differs in proxy, token or origin
            // starts a new document, and hello itself is never answered.
            if (replyProxy != docProxy || !token.equals(docToken)
                    || !origin.equals(docOrigin)) {
                beginDocument(replyProxy, token, origin);
            }
            return;
        }

        // Anything else must come from the CURRENT document. A late
        // request from a torn-down proxy is answered with an error so
        // its caller stops waiting.
        final boolean current = (replyProxy == docProxy)
                && token.equals(docToken) && origin.equals(docOrigin);
        if (!current) {
            listener.onRejected("stale document");
            if ("request".equals(type)) {
                // The page id has not been validated here, but replyError applies its own length
                // limit before echoing it back.
                replyError(replyProxy, doc.optString("id", ""), 4100,
                        "This page is no longer active.");
            }
            return;
        }

        if ("xyoClient".equals(type)) {
            // Notify the host only once per document.
            if (!docWantedXyo) {
                docWantedXyo = true;
                listener.onXyoClientWanted();
            }
            return;
        }

        if (!"request".equals(type)) { listener.onRejected("type"); return; }

        // The host assigns its own request id; the page-provided id is
        // kept only for response correlation.
        final String id = doc.optString("id", "");
        final String method = doc.optString("method", "");
        final JSONArray params = doc.optJSONArray("params");
        // An explicit JSON null for xyoNetwork comes back as JSONObject.NULL, which is not a
        // String, so it fails the shape check below; only an absent key or a string of up to 64
        // chars passes.
        final Object networkSelector = doc.opt("xyoNetwork");
        if (!DappOriginPolicy.isValidId(id)) {
            listener.onRejected("id"); return; }
        if (!DappOriginPolicy.isValidMethod(method) || params == null
                || (networkSelector != null && (!(networkSelector instanceof String)
                    || ((String) networkSelector).length() > 64))) {
            listener.onRejected("request shape");
            replyError(replyProxy, id, -32600, "Invalid request."); return; }
        int inFlight = 0;
        // The duplicate check and the in-flight count only look at requests from this same reply
        // proxy, so the cap applies per document rather than across the whole bridge.
        for (final Pending p : pending.values()) {
            if (p.proxy != replyProxy) continue;
            if (p.pageId.equals(id)) {
                listener.onRejected("duplicate id");
                replyError(replyProxy, id, -32600, "Duplicate request id.");
                return;
            }
            inFlight++;
        }
        // With 32 requests already waiting, the 33rd is refused with -32005 and nothing is
        // recorded.
        if (inFlight >= MAX_IN_FLIGHT) {
            listener.onRejected("too many");
            replyError(replyProxy, id, -32005, "Too many pending requests.");
            return;
        }

        // The listener only ever sees this random id, so the page's own id cannot be used to
        // address or answer another entry.
        final String requestId = UUID.randomUUID().toString();
        pending.put(requestId, new Pending(replyProxy, token, origin, id));
        listener.onRequest(requestId, origin, method, params,
                networkSelector instanceof String ? (String) networkSelector : null);
    }

    // --- outbound ------------------------------------------------------

    /**
     * Answer a request exactly once. A cancelled/unknown/stale id never
     * produces a reply.
     *
     * @param result an object with {@code result} or {@code error}, or null
     */
    boolean respond(String requestId, JSONObject result) {
        // The entry is removed before the currency check, so a second call for the same id returns
        // false, and a stale request is forgotten without any reply.
        final Pending p = pending.remove(requestId);
        if (p == null) return false;                       // cancelled / double-resolve
        if (!isCurrent(p)) return false;                   // page changed underneath
        try {
            final JSONObject env = new JSONObject();
            env.put("type", "response");
            env.put("id", p.pageId);
            // An error key wins over result. For example, {"result":5} is sent as
            // {"type":"response","id":<page id>,"result":5}, and a null argument sends result
            // null.
            if (result != null && result.has("error")) {
                env.put("error", result.get("error"));
            } else {
                env.put("result", result == null ? JSONObject.NULL : result.opt("result"));
            }
            p.proxy.postMessage(env.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Push an event to the current document. */
    boolean emit(String origin, String event, Object data) {
        if (docProxy == null || origin == null || !origin.equals(docOrigin)) return false;
        // Events are sent only if the origin still matches both the recorded document and the URL
        // the WebView currently shows.
        if (!origin.equals(DappOriginPolicy.httpsOrigin(webView.getUrl()))) return false;
        try {
            final JSONObject env = new JSONObject();
            env.put("type", "event");
            env.put("event", event);
            env.put("data", data != null ? data : JSONObject.NULL);
            docProxy.postMessage(env.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A MAIN-FRAME navigation happened: forget the current document and
     * drop every pending request.
     */
    void onMainFrameNavigation(String canceledBecause) {
        // The document identity is cleared first, so the dropWhere(null) below drops every pending
        // request and the listener hears about each id.
        docProxy = null;
        docToken = null;
        docOrigin = null;
        docWantedXyo = false;
        dropWhere(null, canceledBecause);
    }

    /** WebView teardown. Clears everything. */
    void destroy() {
        // Pending requests are reported as dropped, with this reason, before the channel is
        // removed.
        onMainFrameNavigation("The browser was closed.");
        if (installed) {
            if (scriptHandler != null) scriptHandler.remove();
            WebViewCompat.removeWebMessageListener(webView, BRIDGE_OBJECT);
        }
        scriptHandler = null;
        installed = false;
    }

    // --- internals -----------------------------------------------------

    private boolean isCurrent(Pending p) {
        // All four must hold. A navigation that changes the displayed URL makes a pending answer
        // undeliverable even before the new document says hello.
        return p.proxy == docProxy && p.token.equals(docToken)
                && p.origin.equals(docOrigin)
                && p.origin.equals(DappOriginPolicy.httpsOrigin(webView.getUrl()));
    }

    private void beginDocument(JavaScriptReplyProxy proxy, String token, String origin) {
        docProxy = proxy;
        docToken = token;
        docOrigin = origin;
        docWantedXyo = false;
        // Requests from any earlier document can no longer be answered.
        dropWhere(proxy, "The page navigated away.");
    }

    /**
     * Drop pending requests not belonging to {@code keep} with the current
     * token (null = all).
     */
    private void dropWhere(JavaScriptReplyProxy keep, String reason) {
        final List<String> dropped = new ArrayList<>();
        final Iterator<Map.Entry<String, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Pending> entry = it.next();
            // With keep null, every entry is dropped. Otherwise an entry survives only if both its
            // proxy and its token match the current document.
            if (keep == null || entry.getValue().proxy != keep
                    || !entry.getValue().token.equals(docToken)) {
                dropped.add(entry.getKey());
                it.remove();
            }
        }
        if (!dropped.isEmpty()) listener.onRequestsDropped(dropped, reason);
    }

    /** Best-effort error reply for a request we will never serve. */
    private static void replyError(JavaScriptReplyProxy proxy, String pageId, int code, String msg) {
        if (pageId == null || pageId.isEmpty() || pageId.length() > 200) return;
        try {
            final JSONObject err = new JSONObject();
            err.put("code", code);
            err.put("message", msg);
            final JSONObject env = new JSONObject();
            env.put("type", "response");
            env.put("id", pageId);
            env.put("error", err);
            proxy.postMessage(env.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns a copy, so later map changes do not disturb a caller iterating it.
     */
    Set<String> pendingIds() { return new HashSet<>(pending.keySet()); }
}
