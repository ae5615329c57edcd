/*
 * Holds the fixed limits and input checks the updater applies to manifest fields, note text,
 * hashes and version codes; every method is static and depends only on its arguments.
 */
package co.taltaria.oxyonwallet;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/** Pure release and download contract for the Android self updater. */
final class UpdatePolicy {
  static final String MANIFEST_URL = "https://acme.example/wallet/android/latest.json";
  static final int MAX_MANIFEST_BYTES = 16 * 1024;
  static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
  static final int MAX_NOTES = 6;
  static final int MAX_NOTE_LENGTH = 200;
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  private static final Pattern VERSION_NAME = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}");
  /**
   * Slash isn't in the character class, so only a single file name directly under /downloads/
   * matches.
   */
  private static final Pattern APK_PATH =
      Pattern.compile("/downloads/[A-Za-z0-9._-]{1,100}\\.apk");

  private UpdatePolicy() {}

  static boolean isAllowedApkUrl(String value) {
    if (value == null || value.length() > 300) return false;
    try {
      URI url = new URI(value);
      // Port must be absent (-1), so even an explicit :443 is rejected.
      return "https".equals(url.getScheme())
          && "acme.example".equals(url.getHost())
          && url.getPort() == -1
          && url.getUserInfo() == null
          && url.getRawQuery() == null
          && url.getRawFragment() == null
          && url.getRawPath() != null
          && APK_PATH.matcher(url.getRawPath()).matches();
    } catch (Exception ignored) {
      return false;
    }
  }

  static String normalizeSha256(String value) {
    if (value == null) return null;
    // Trimming and lowercasing accept uppercase or padded input; anything other than exactly 64
    // hex characters gives null.
    String lower = value.trim().toLowerCase(Locale.ROOT);
    return SHA256.matcher(lower).matches() ? lower : null;
  }

  static boolean isValidVersionName(String value) {
    return value != null && VERSION_NAME.matcher(value).matches();
  }

  static String cleanNote(String value) {
    if (value == null) return null;
    // Control characters become spaces before trimming; the result is cut to MAX_NOTE_LENGTH.
    String clean = value.replaceAll("[\\p{Cntrl}]", " ").trim();
    if (clean.isEmpty()) return null;
    return clean.length() > MAX_NOTE_LENGTH ? clean.substring(0, MAX_NOTE_LENGTH) : clean;
  }

  static String toHex(byte[] value) {
    StringBuilder output = new StringBuilder(value.length * 2);
    // Masking with 0xff prints byte -1 as ff instead of a sign-extended value.
    for (byte b : value) output.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return output.toString();
  }

  static boolean isNewer(long candidate, long current) {
    // Codes at or above 100,000,000 are never newer: 100,000,000 against 5 gives false.
    return candidate > current && candidate < 100_000_000L;
  }

  static boolean isValidSize(long value) {
    return value > 0 && value <= MAX_APK_BYTES;
  }
}
