package co.taltaria.oxyonwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** UpdatePolicy's rules for what a release manifest may offer. */
public class UpdatePolicyTest {
  @Test
  public void apkUrlsAreHttpsDownloadsOnTheFixedHostOnly() {
    assertTrue(UpdatePolicy.isAllowedApkUrl("https://acme.example/downloads/acme-app_1.4.0.apk"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("http://acme.example/downloads/a.apk"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://evil.example/downloads/a.apk"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://acme.example:8443/downloads/a.apk"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://user@acme.example/downloads/a.apk"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://acme.example/downloads/a.apk?v=2"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://acme.example/downloads/a.apk#x"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://acme.example/downloads/../a.apk"));
    assertFalse(UpdatePolicy.isAllowedApkUrl("https://acme.example/downloads/a.zip"));
    assertFalse(UpdatePolicy.isAllowedApkUrl(null));
  }

  @Test
  public void sha256IsNormalisedOrRefused() {
    String hash = "ab".repeat(32);
    assertEquals(hash, UpdatePolicy.normalizeSha256(" " + hash.toUpperCase() + "\n"));
    assertNull(UpdatePolicy.normalizeSha256("ab".repeat(31)));
    assertNull(UpdatePolicy.normalizeSha256("zz".repeat(32)));
    assertNull(UpdatePolicy.normalizeSha256(null));
    assertEquals("00ff7f", UpdatePolicy.toHex(new byte[] {0, -1, 127}));
  }

  @Test
  public void versionNamesAndNotesAreChecked() {
    assertTrue(UpdatePolicy.isValidVersionName("10.20.30.400"));
    assertFalse(UpdatePolicy.isValidVersionName("1"));
    assertFalse(UpdatePolicy.isValidVersionName("1.2.3.4.5"));
    assertFalse(UpdatePolicy.isValidVersionName("1.4.0-beta"));
    assertEquals("a b", UpdatePolicy.cleanNote("\ta\nb "));
    assertNull(UpdatePolicy.cleanNote(" \u0000 "));
    assertEquals(UpdatePolicy.MAX_NOTE_LENGTH, UpdatePolicy.cleanNote("x".repeat(300)).length());
  }

  @Test
  public void newerAndSizeHaveTheirBounds() {
    assertFalse(UpdatePolicy.isNewer(10300, 10300));
    assertTrue(UpdatePolicy.isNewer(99_999_999L, 10300));
    assertFalse(UpdatePolicy.isNewer(100_000_000L, 10300));
    assertFalse(UpdatePolicy.isValidSize(0));
    assertTrue(UpdatePolicy.isValidSize(UpdatePolicy.MAX_APK_BYTES));
    assertFalse(UpdatePolicy.isValidSize(UpdatePolicy.MAX_APK_BYTES + 1));
  }
}
