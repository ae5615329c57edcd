/*
 * Lays a native WebView with its own toolbar over the app's Capacitor web view and links it to the
 * JavaScript side. JavaScript calls open, close, show, hide and the navigation methods, and each
 * of them runs on the UI thread. The first open builds the overlay and the WebView, installs the
 * page script from assets through DappBridge, and then loads the URL. Requests raised by the
 * bridge reach JavaScript as "providerRequest" events, and JavaScript answers them through respond
 * and emitProviderEvent. BrowserClient checks every main-frame navigation and keeps the toolbar in
 * step, while destroyOverlay tears everything down and resets the shared state.
 */
package co.taltaria.oxyonwallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;

/**
 * Hosts an embedded WebView for dApps over the app's own web view, relaying
 * provider requests through {@link DappBridge}. Navigation is checked by {@link DappOriginPolicy}.
 */
@CapacitorPlugin(name = "GeoWalletBrowser")
public class GeoWalletBrowserPlugin extends Plugin {
    /**
     * Asset paths are read through readAsset; the page script is also cached in pageScript.
     */
    private static final String PAGE_SCRIPT_ASSET = "public/dapp/dapp-page.js";
    private static final String XYO_CLIENT_ASSET = "public/dapp/xyo-client.js";

    /**
     * Set together in createWebView and cleared together in destroyOverlay; null means no browser
     * is open.
     */
    private WebView browserWebView;
    private DappBridge dappBridge;
    /**
     * These views exist only between ensureOverlay and destroyOverlay, which is why the code
     * null-checks them almost everywhere.
     */
    private FrameLayout overlay;
    private FrameLayout webViewContainer;
    private TextView originView;
    private Button backButton;
    private Button forwardButton;
    private OnBackPressedCallback backCallback;
    /**
     * Kept so destroyOverlay can unregister it from the host web view.
     */
    private View.OnLayoutChangeListener hostLayoutListener;

    /**
     * Together with approvalActive, decides whether the system back callback is enabled.
     */
    private boolean overlayVisible;
    private boolean approvalActive;
    /**
     * Pixels of the host web view left uncovered at the bottom, derived in open from the inset
     * JavaScript passes.
     */
    private int bottomInsetPx;
    /**
     * Origin of the URL given to open, shown as "Loading …" until a secure origin appears or the
     * main frame fails to load.
     */
    private String loadingOrigin;
    /**
     * Stays null until a read succeeds, so a missing asset is retried on the next call.
     */
    private String pageScript;

    /**
     * Forwards bridge callbacks as plugin events; the true flag makes Capacitor hold an event
     * until a JavaScript listener consumes it.
     */
    private final DappBridge.Listener bridgeListener = new DappBridge.Listener() {
        @Override
        public void onRequest(String requestId, String origin, String method, JSONArray params, String xyoNetwork) {
            JSObject data = new JSObject();
            data.put("requestId", requestId);
            data.put("origin", origin);
            data.put("method", method);
            data.put("params", params);
            // The key is left out entirely when there is no network value.
            if (xyoNetwork != null) {
                data.put("xyoNetwork", xyoNetwork);
            }
            notifyListeners("providerRequest", data, true);
        }

        @Override
        public void onRejected(String reason) {
        }

        @Override
        public void onRequestsDropped(List<String> requestIds, String reason) {
            JSObject data = new JSObject();
            data.put("requestIds", new JSArray(requestIds));
            data.put("reason", reason);
            notifyListeners("requestsDropped", data, true);
        }

        @Override
        public void onXyoClientWanted() {
            String script = readAsset(XYO_CLIENT_ASSET);
            WebView view = browserWebView;
            if (script != null && view != null) {
                view.evaluateJavascript(script, null);
            }
        }
    };

    @Override
    public void load() {
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            backCallback = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    handleBack();
                }
            };
            activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
        }
        if (activity != null) {
            // This handles the launch intent; later intents arrive through handleOnNewIntent.
            offerBrowseLink(activity.getIntent());
        }
    }

    /**
     * Shared by system back and the toolbar back button, in priority order: an active approval
     * gets an event and the WebView is untouched, then WebView history is used, and otherwise the
     * browser closes.
     */
    void handleBack() {
        if (approvalActive) {
            notifyListeners("approvalBack", new JSObject());
            return;
        }
        WebView view = browserWebView;
        if (view != null && view.canGoBack()) {
            view.goBack();
        } else {
            closeBrowser();
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        offerBrowseLink(intent);
    }

    /**
     * Only VIEW intents that carry data are considered; a null target from the policy means the
     * link is dropped, though it is still consumed.
     */
    private void offerBrowseLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        String target = DappOriginPolicy.browseLinkTarget(intent.getData().toString());
        // Consume the link so it is offered only once.
        intent.setData(null);
        if (target == null) return;
        JSObject data = new JSObject();
        data.put("url", target);
        notifyListeners("openLink", data, true);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean webViewAvailable = DappBridge.isSupported();
        boolean scriptAvailable = loadPageScript() != null;
        JSObject result = new JSObject();
        result.put("available", webViewAvailable && scriptAvailable);
        result.put("reason", !webViewAvailable ? "webview" : !scriptAvailable ? "script" : "");
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (!DappOriginPolicy.isAllowedNavigation(url)) {
            call.reject("Only secure (https) websites can be opened.", "NOT_ALLOWED");
            return;
        }
        Double bottomInset = call.getDouble("bottomInset", 0d);
        Activity activity = getActivity();
        String script = loadPageScript();
        if (activity == null || script == null || !DappBridge.isSupported()) {
            call.reject("dApp connections are not available on this device.", "UNAVAILABLE");
            return;
        }
        // All view work happens on the UI thread; a second open reuses the existing WebView and
        // bridge and simply navigates.
        activity.runOnUiThread(() -> {
            try {
                float density = activity.getResources().getDisplayMetrics().density;
                // Converts dp to pixels and clamps negative values to zero; for example, 56 at
                // density 2.75 gives 154 px.
                bottomInsetPx = Math.max(0, Math.round((bottomInset == null ? 0 : bottomInset.floatValue()) * density));
                ensureOverlay(activity);
                // createWebView returns null when the bridge install fails, and the overlay just
                // built is then removed so no empty black layer is left behind.
                WebView view = browserWebView != null ? browserWebView : createWebView(activity, script);
                if (view == null) {
                    destroyOverlay();
                    call.reject("dApp connections are not available on this device.", "UNAVAILABLE");
                    return;
                }
                setOverlayVisible(true);
                // Set before loadUrl so the toolbar can show the target while it loads and
                // onReceivedError can name it.
                loadingOrigin = DappOriginPolicy.httpsOrigin(url);
                view.loadUrl(url);
                updateToolbar(null);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        runOnUi(call, this::closeBrowser);
    }

    @PluginMethod
    public void hide(PluginCall call) {
        runOnUi(call, () -> setOverlayVisible(false));
    }

    @PluginMethod
    public void show(PluginCall call) {
        runOnUi(call, () -> setOverlayVisible(true));
    }

    @PluginMethod
    public void setApprovalActive(PluginCall call) {
        // Boolean.TRUE.equals turns a null value into false.
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        runOnUi(call, () -> {
            approvalActive = active;
            updateBackCallback();
        });
    }

    @PluginMethod
    public void goBack(PluginCall call) {
        runOnUi(call, () -> {
            WebView view = browserWebView;
            if (view != null && view.canGoBack()) {
                view.goBack();
            }
        });
    }

    @PluginMethod
    public void goForward(PluginCall call) {
        runOnUi(call, () -> {
            WebView view = browserWebView;
            if (view != null && view.canGoForward()) {
                view.goForward();
            }
        });
    }

    @PluginMethod
    public void reload(PluginCall call) {
        runOnUi(call, () -> {
            WebView view = browserWebView;
            if (view != null) {
                view.reload();
            }
        });
    }

    @PluginMethod
    public void respond(PluginCall call) {
        String requestId = call.getString("requestId", "");
        JSObject response = call.getObject("response");
        if (response == null) response = new JSObject();
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(delivered(false));
            return;
        }
        // Effectively final copy so the lambda can capture it.
        JSObject frame = response;
        activity.runOnUiThread(() -> {
            DappBridge bridge = dappBridge;
            call.resolve(delivered(
                bridge != null && bridge.respond(requestId, frame)
            ));
        });
    }

    @PluginMethod
    public void emitProviderEvent(PluginCall call) {
        String origin = call.getString("origin", "");
        String event = call.getString("event", "");
        if (event.isEmpty() || origin.isEmpty()) {
            call.reject("origin and event are required.");
            return;
        }
        Object data = call.getData().opt("data");
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(delivered(false));
            return;
        }
        activity.runOnUiThread(() -> {
            DappBridge bridge = dappBridge;
            call.resolve(delivered(bridge != null && bridge.emit(origin, event, data)));
        });
    }

    @Override
    protected void handleOnPause() {
        if (browserWebView != null) browserWebView.onPause();
    }

    @Override
    protected void handleOnResume() {
        if (browserWebView != null) browserWebView.onResume();
    }

    @Override
    protected void handleOnDestroy() {
        destroyOverlay();
    }

    /**
     * Requires ensureOverlay to have run first, since the view is added to webViewContainer. The
     * bridge is installed before the clients are set and before any field is assigned, so a failed
     * install leaves the plugin state untouched.
     */
    private WebView createWebView(Activity activity, String script) {
        WebView view = new WebView(activity);
        view.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        view.setBackgroundColor(Color.BLACK);
        configureSettings(view);
        DappBridge bridge = new DappBridge(view, bridgeListener);
        if (!bridge.install(script)) {
            view.destroy();
            return null;
        }
        view.setWebChromeClient(new LockedDownChromeClient());
        view.setWebViewClient(new BrowserClient(bridge));
        dappBridge = bridge;
        browserWebView = view;
        webViewContainer.addView(view);
        // Runs after browserWebView is assigned, because updateToolbar reads that field.
        updateToolbar(null);
        return view;
    }

    /**
     * Turns on JavaScript and DOM storage; turns off file and content access, geolocation,
     * automatic and multiple windows, mixed content and zoom controls; and refuses third-party
     * cookies for this view.
     */
    static void configureSettings(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    }

    /**
     * Refuses device access from pages: permission requests are denied, geolocation is refused,
     * and file choosers get an empty result at once.
     */
    static final class LockedDownChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every device permission a page asks for is denied.
            request.deny();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The second false means the refusal is not remembered for the origin.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            callback.onReceiveValue(null);
            // Returning true tells the WebView the chooser was handled, because the callback has
            // already received its value.
            return true;
        }
    }

    /**
     * Enforces the navigation policy on the main frame and keeps the toolbar in sync; it tells the
     * bridge it was built with when a page is left or fails.
     */
    private final class BrowserClient extends WebViewClient {
        private final DappBridge bridge;

        BrowserClient(DappBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are not checked here.
            if (!request.isForMainFrame()) {
                return false;
            }
            String url = request.getUrl().toString();
            if (DappOriginPolicy.isAllowedNavigation(url)) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }
            // Disallowed main-frame navigations are swallowed and reported.
            reportBlocked(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A second check catches main-frame loads that never pass through
            // shouldOverrideUrlLoading, such as those started with loadUrl.
            if (!DappOriginPolicy.isAllowedNavigation(url)) {
                // The page reached a disallowed address; stop it and drop pending bridge work.
                view.stopLoading();
                bridge.onMainFrameNavigation("The page navigated to an address the browser does not allow.");
                reportBlocked(url);
                return;
            }
            updateToolbar(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Disallowed URLs are never shown in the toolbar.
            if (DappOriginPolicy.isAllowedNavigation(url)) {
                updateToolbar(url);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Single-page navigation bypasses the callbacks above; the bar still must follow.
            super.doUpdateVisitedHistory(view, url, isReload);
            if (DappOriginPolicy.isAllowedNavigation(url)) {
                updateToolbar(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures are ignored; only a main-frame failure drops pending bridge
            // work.
            if (request.isForMainFrame()) {
                bridge.onMainFrameNavigation("The page failed to load.");
                if (loadingOrigin != null && originView != null) {
                    originView.setText("Couldn't load " + loadingOrigin.substring("https://".length()));
                    loadingOrigin = null;
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone; close the browser instead of rebuilding it.
            closeBrowser();
            // Returning true tells the system the crash was handled, so the app process is not
            // killed along with the renderer.
            return true;
        }
    }

    /**
     * The toast appears only while the overlay is visible, but the event is always sent, with an
     * empty URL in place of null.
     */
    private void reportBlocked(String url) {
        Activity activity = getActivity();
        if (activity != null && overlayVisible) {
            Toast.makeText(activity, DappOriginPolicy.blockedMessage(url), Toast.LENGTH_LONG).show();
        }
        JSObject data = new JSObject();
        data.put("url", url == null ? "" : url);
        notifyListeners("navigationBlocked", data);
    }

    /**
     * Idempotent: later calls only lay the overlay out again, picking up a new bottomInsetPx. The
     * first call builds overlay, column, toolbar and container, attaches them to the activity
     * content view and starts tracking the host's layout.
     */
    private void ensureOverlay(Activity activity) {
        if (overlay != null) {
            layoutOverlay();
            return;
        }

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.BLACK);
        // Clickable, so touches do not fall through to the host web view underneath.
        overlay.setClickable(true);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(8), dp(8), dp(8));
        toolbar.setBackgroundColor(Color.parseColor("#0B0B12"));

        backButton = toolbarButton(activity, "\u2039", "Back", v -> handleBack());
        forwardButton = toolbarButton(activity, "\u203A", "Forward", v -> {
            WebView view = browserWebView;
            if (view != null && view.canGoForward()) {
                view.goForward();
            }
        });
        Button reloadButton = toolbarButton(activity, "\u27F3", "Reload", v -> {
            WebView view = browserWebView;
            if (view != null) {
                view.reload();
            }
        });
        Button closeButton = toolbarButton(activity, "\u2715", "Close browser", v -> closeBrowser());

        originView = new TextView(activity);
        LinearLayout.LayoutParams originParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        originView.setLayoutParams(originParams);
        originView.setTextColor(Color.parseColor("#F4F4F5"));
        originView.setTextSize(13);
        originView.setSingleLine(true);
        // Truncates from the start, which keeps the end of a long host name visible.
        originView.setEllipsize(TextUtils.TruncateAt.START);
        originView.setPadding(dp(8), 0, dp(8), 0);

        toolbar.addView(backButton);
        toolbar.addView(forwardButton);
        toolbar.addView(originView);
        toolbar.addView(reloadButton);
        toolbar.addView(closeButton);

        webViewContainer = new FrameLayout(activity);
        // Zero height with weight 1 gives the container all the height left below the toolbar.
        webViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        ));

        column.addView(toolbar);
        column.addView(webViewContainer);
        overlay.addView(column);

        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(overlay);

        WebView host = getBridge().getWebView();
        // Any layout change of the host web view, such as a resize or rotation, moves the overlay
        // to match.
        hostLayoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> layoutOverlay();
        host.addOnLayoutChangeListener(hostLayoutListener);
        layoutOverlay();
    }

    /**
     * Places the overlay over the host web view, leaving `bottomInsetPx` of it
     * uncovered at the bottom.
     */
    private void layoutOverlay() {
        if (overlay == null) return;
        WebView host = getBridge().getWebView();
        ViewParent parent = overlay.getParent();
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) parent;

        // Both positions are window coordinates, so their difference is the host's offset inside
        // the overlay's parent.
        int[] hostPos = new int[2];
        int[] parentPos = new int[2];
        host.getLocationInWindow(hostPos);
        group.getLocationInWindow(parentPos);

        // Falls back to MATCH_PARENT before the host has a size; otherwise, for example, a height
        // of 2000 with an inset of 154 gives 1846.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            host.getWidth() > 0 ? host.getWidth() : FrameLayout.LayoutParams.MATCH_PARENT,
            host.getHeight() > 0 ? Math.max(0, host.getHeight() - bottomInsetPx) : FrameLayout.LayoutParams.MATCH_PARENT
        );
        params.leftMargin = hostPos[0] - parentPos[0];
        params.topMargin = hostPos[1] - parentPos[1];
        overlay.setLayoutParams(params);
        // Pad the top by whatever part of the system bar / cutout inset the host offset doesn't already cover.
        int rootTop = 0;
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(host);
        if (rootInsets != null) {
            rootTop = rootInsets
                .getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout())
                .top;
        }
        // For example, a top inset of 120 with a top margin of 0 pads by 120, while a top margin
        // of 120 pads by 0.
        int cover = Math.max(0, rootTop - params.topMargin);
        overlay.setPadding(0, cover, 0, 0);
    }

    /**
     * Uses the hint when one is given and otherwise the WebView's current URL. It sets one of
     * three labels (secure origin, loading target, not secure), updates the buttons, and sends a
     * "browserNavigation" event.
     */
    private void updateToolbar(String urlHint) {
        WebView view = browserWebView;
        if (view == null) {
            return;
        }
        String url = urlHint != null ? urlHint : view.getUrl();
        String origin = DappOriginPolicy.httpsOrigin(url);
        if (origin != null) {
            // Once a secure origin is known, the pending "Loading" label is dropped.
            loadingOrigin = null;
        }
        if (originView != null) {
            String text;
            if (origin != null) {
                text = "\uD83D\uDD12 " + origin.substring("https://".length());
            } else if (loadingOrigin != null) {
                text = "Loading " + loadingOrigin.substring("https://".length()) + "\u2026";
            } else {
                text = "Not a secure page";
            }
            originView.setText(text);
            originView.setContentDescription(
                origin != null ? "Secure site " + origin
                    : loadingOrigin != null ? "Loading " + loadingOrigin
                    : "Not a secure page"
            );
        }
        if (backButton != null) {
            // Back is always enabled: with no history it closes the browser.
            backButton.setEnabled(true);
            backButton.setAlpha(1.0f);
        }
        if (forwardButton != null) {
            // When there is no forward history, the forward button is disabled and dimmed to 0.35
            // alpha.
            boolean canForward = view.canGoForward();
            forwardButton.setEnabled(canForward);
            forwardButton.setAlpha(canForward ? 1.0f : 0.35f);
        }

        JSObject nav = new JSObject();
        nav.put("url", url == null ? "" : url);
        nav.put("origin", origin == null ? "" : origin);
        nav.put("title", view.getTitle() == null ? "" : view.getTitle());
        nav.put("canGoBack", view.canGoBack());
        nav.put("canGoForward", view.canGoForward());
        notifyListeners("browserNavigation", nav);
    }

    /**
     * Does nothing before open has built the overlay; GONE hides the browser but keeps the WebView
     * and its page alive.
     */
    private void setOverlayVisible(boolean visible) {
        if (overlay == null) {
            return;
        }
        overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        overlayVisible = visible;
        updateBackCallback();
    }

    private void updateBackCallback() {
        if (backCallback != null) {
            // When disabled, system back passes on to the next handler, normally the host app.
            backCallback.setEnabled(overlayVisible || approvalActive);
        }
    }

    private void closeBrowser() {
        // The event fires only when something was open, so repeated close calls report once.
        boolean wasOpen = overlay != null;
        destroyOverlay();
        if (wasOpen) {
            notifyListeners("browserClosed", new JSObject());
        }
    }

    /**
     * Each step is null-checked, so a second call only resets flags. The bridge is destroyed
     * before its WebView, and approvalActive is cleared before updateBackCallback so the back
     * callback ends disabled.
     */
    private void destroyOverlay() {
        if (dappBridge != null) {
            dappBridge.destroy();
            dappBridge = null;
        }
        if (browserWebView != null) {
            browserWebView.stopLoading();
            browserWebView.destroy();
            browserWebView = null;
        }
        if (hostLayoutListener != null && getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().removeOnLayoutChangeListener(hostLayoutListener);
        }
        hostLayoutListener = null;
        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
        }
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlay);
            }
        }
        overlay = null;
        webViewContainer = null;
        originView = null;
        backButton = null;
        forwardButton = null;
        overlayVisible = false;
        approvalActive = false;
        loadingOrigin = null;
        updateBackCallback();
    }

    /**
     * Each button is a fixed 40 by 36 dp with 2 dp side margins; the minimum widths are zeroed so
     * the platform default does not widen it.
     */
    private Button toolbarButton(Activity activity, String label, String description, View.OnClickListener handler) {
        Button button = new Button(activity);
        button.setText(label);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(Color.parseColor("#D4D4D8"));
        button.setBackgroundColor(Color.parseColor("#1A1B24"));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(36));
        params.leftMargin = dp(2);
        params.rightMargin = dp(2);
        button.setLayoutParams(params);
        button.setOnClickListener(handler);
        return button;
    }

    private void runOnUi(PluginCall call, Runnable block) {
        // Without an activity, the call resolves immediately and the block never runs.
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        activity.runOnUiThread(() -> {
            block.run();
            call.resolve();
        });
    }

    private static JSObject delivered(boolean delivered) {
        JSObject result = new JSObject();
        result.put("delivered", delivered);
        return result;
    }

    /**
     * Only a non-null read is cached.
     */
    private String loadPageScript() {
        String cached = pageScript;
        if (cached == null) {
            cached = readAsset(PAGE_SCRIPT_ASSET);
            pageScript = cached;
        }
        return cached;
    }

    /**
     * Reads the whole asset as UTF-8; a missing or unreadable asset returns null, and so does an
     * empty one, so callers treat an empty file as unavailable.
     */
    private String readAsset(String path) {
        try (InputStream in = getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            String text = out.toString(StandardCharsets.UTF_8.name());
            return text.isEmpty() ? null : text;
        } catch (IOException e) {
            return null;
        }
    }

    private int dp(int value) {
        // For example, 8 dp at density 2.75 gives 22 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
