package co.taltaria.oxyonwallet;

import android.net.Uri;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * What the dapp browser lets a page load and say: https origins only, and
 * the shape of the ids and method names a page's requests carry.
 */
final class DappOriginPolicy {

    private static final String ONLY_HTTPS = "Only secure (https) websites can be opened";
    /** A JSON-RPC method name: a letter, then letters, digits or '_', 64 chars at most. */
    private static final Pattern METHOD = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,63}");
    /** The longest page id that is accepted, and that an error reply echoes. */
    private static final int MAX_ID_CHARS = 200;

    private DappOriginPolicy() {}

    /**
     * "https://" + the lower-case host, with ":port" only for a port other than 443;
     * null for anything that is not https with a host and no user info.
     */
    static String httpsOrigin(String url) {
        if (url == null) return null;
        try {
            final URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getRawUserInfo() != null) {
                return null;
            }
            final int port = uri.getPort();
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isAllowedNavigation(String url) {
        return httpsOrigin(url) != null;
    }

    /** A page's request id: 1 to 200 chars, none of them a control character. */
    static boolean isValidId(String id) {
        if (id == null || id.isEmpty() || id.length() > MAX_ID_CHARS) return false;
        for (int i = 0; i < id.length(); i++) {
            if (Character.isISOControl(id.charAt(i))) return false;
        }
        return true;
    }

    static boolean isValidMethod(String method) {
        return method != null && METHOD.matcher(method).matches();
    }

    /**
     * The https address of the app's deep link {@code <scheme>://browse?url=<URL>},
     * or null for any other link.
     */
    static String browseLinkTarget(String link) {
        if (link == null) return null;
        final Uri uri = Uri.parse(link);
        if (!BuildConfig.APPLICATION_ID.equalsIgnoreCase(uri.getScheme())
                || !"browse".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        final String target = uri.getQueryParameter("url");
        return isAllowedNavigation(target) ? target : null;
    }

    /** The notice for a blocked navigation, naming its host, else its scheme. */
    static String blockedMessage(String url) {
        final Uri uri = Uri.parse(url == null ? "" : url);
        final String host = uri.getHost();
        final String blocked = host != null && !host.isEmpty() ? host
                : uri.getScheme() != null ? uri.getScheme() + ":" : null;
        return blocked == null ? ONLY_HTTPS + "." : ONLY_HTTPS + ", so " + blocked + " was blocked.";
    }
}
