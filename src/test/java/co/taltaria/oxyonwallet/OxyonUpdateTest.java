package co.taltaria.oxyonwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import co.taltaria.oxyonwallet.stubs.UpdateServer;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** OxyonUpdate's check, download and install, called as the web UI calls them, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class OxyonUpdateTest {
  private static final String APK_URL = "https://acme.example/downloads/acme-app-1.4.0.apk";
  private static final byte[] APK = "an update's bytes".getBytes();
  private static final Signature ACME = new Signature(new byte[] {1, 2, 3});

  private Path site;
  private UpdateServer server;
  private WebUi ui;
  private ShadowPackageManager packages;

  @Before
  public void start() throws Exception {
    HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.tls().getSocketFactory());
    site = Files.createTempDirectory("acme.example");
    Files.createDirectories(site.resolve("wallet/android"));
    Files.createDirectories(site.resolve("downloads"));
    Files.write(site.resolve("downloads/acme-app-1.4.0.apk"), APK);
    server = new UpdateServer(site);
    ui = WebUi.start();
    packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = signedBy(ACME);
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void checkOffersOnlyANewerValidRelease() throws Exception {
    publish(10400, sha256(APK).toUpperCase(Locale.ROOT) + " ", new JSONArray().put("Faster sync").put("  ").put("Fixes\u0007"));
    JSONObject offer = update("check").getJSONObject("data");
    assertTrue(offer.getBoolean("available"));
    assertEquals("1.4.0", offer.getString("versionName"));
    assertEquals(10400, offer.getLong("versionCode"));
    assertEquals(APK.length, offer.getLong("size"));
    assertFalse(offer.getBoolean("downloaded"));
    assertEquals("[\"Faster sync\",\"Fixes\"]", offer.getJSONArray("notes").toString());

    publish(10300, sha256(APK), new JSONArray());
    assertFalse(update("check").getJSONObject("data").getBoolean("available"));

    publish(10400, "not a sha256", new JSONArray());
    assertEquals("invalid", update("check").getJSONObject("error").getString("code"));
  }

  @Test
  public void downloadChecksSizeHashPackageVersionAndSigner() throws Exception {
    assertEquals("invalid", update("download").getJSONObject("error").getString("code"));
    publish(10400, sha256(APK), new JSONArray());
    update("check");
    String progress = ui.listen("OxyonUpdate", "updateProgress");
    packages.setPackageArchiveInfo(apk().getPath(), archive(10400, ACME));

    assertTrue(update("download").getJSONObject("data").getBoolean("ready"));
    assertEquals(APK.length, ui.awaitEvent(progress).getLong("received"));
    assertTrue(apk().isFile());

    packages.setPackageArchiveInfo(apk().getPath(), archive(10400, new Signature(new byte[] {9})));
    assertEquals("mismatch", update("download").getJSONObject("error").getString("code"));
    assertFalse(apk().exists());

    publish(10400, sha256("other bytes".getBytes()), new JSONArray());
    update("check");
    packages.setPackageArchiveInfo(apk().getPath(), archive(10400, ACME));
    assertEquals("mismatch", update("download").getJSONObject("error").getString("code"));
    assertFalse(apk().exists());
  }

  @Test
  public void installAsksForPermissionThenOpensTheApk() throws Exception {
    assertEquals("invalid", update("install").getJSONObject("error").getString("code"));
    publish(10400, sha256(APK), new JSONArray());
    update("check");
    packages.setPackageArchiveInfo(apk().getPath(), archive(10400, ACME));
    update("download");

    packages.setCanRequestPackageInstalls(false);
    assertTrue(update("install").getJSONObject("data").getBoolean("needsPermission"));
    Intent settings = shadowOf(ui.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:io.oxyon.wallet", settings.getDataString());

    packages.setCanRequestPackageInstalls(true);
    assertTrue(update("install").getJSONObject("data").getBoolean("started"));
    Intent install = shadowOf(ui.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content://io.oxyon.wallet.fileprovider/updates/acme-app-update.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void loadDropsALeftoverApk() throws Exception {
    ui.controller.pause().stop().destroy();
    Files.createDirectories(apk().getParentFile().toPath());
    Files.write(apk().toPath(), APK);
    ui = WebUi.start();
    assertFalse(apk().exists());
  }

  private JSONObject update(String method) {
    return ui.call("OxyonUpdate", method, new JSObject());
  }

  private void publish(long versionCode, String sha256, JSONArray notes) throws Exception {
    JSONObject manifest = new JSONObject().put("versionCode", versionCode).put("versionName", "1.4.0")
        .put("url", APK_URL).put("sha256", sha256).put("size", APK.length).put("notes", notes);
    Files.writeString(site.resolve("wallet/android/latest.json"), manifest.toString());
  }

  private File apk() {
    return new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates"), "acme-app-update.apk");
  }

  private static PackageInfo archive(long versionCode, Signature signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = BuildConfig.APPLICATION_ID;
    info.setLongVersionCode(versionCode);
    info.signingInfo = signedBy(signer);
    return info;
  }

  private static SigningInfo signedBy(Signature signer) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {signer});
    shadowOf(info).setPastSigningCertificates(new Signature[] {signer});
    return info;
  }

  private static String sha256(byte[] bytes) throws Exception {
    return UpdatePolicy.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }
}
