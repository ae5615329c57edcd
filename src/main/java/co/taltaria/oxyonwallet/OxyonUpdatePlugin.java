/*
 * Runs an in-app self-update in three calls that must come in order. check fetches a JSON release
 * manifest, validates it and keeps it as the offer when its version code is above the installed
 * one. download streams that APK into the cache, checking size and SHA-256 as it arrives, then
 * confirms package name, version and signing certificates. install hands the verified file to the
 * system installer. The calls share offer, verifiedCode and downloading, and network and file work
 * runs on one background thread, so check and download jobs never overlap. Failures reject with a
 * short code: invalid, network, busy, storage or mismatch.
 */
package co.taltaria.oxyonwallet;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "OxyonUpdate")
public class OxyonUpdatePlugin extends Plugin {
  private static final String APK_DIR = "updates";
  private static final String APK_NAME = "acme-app-update.apk";
  /**
   * One thread queues check and download jobs in submission order and keeps blocking network reads
   * off the calling thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Last manifest that check found newer than the installed app; a later check that finds nothing
   * newer leaves it unchanged.
   */
  private Offer offer;
  /**
   * Version code of the file that passed both downloadTo and verifyApk; -1 means nothing is
   * verified.
   */
  private long verifiedCode = -1;
  /**
   * Set before a download job is queued and cleared in its finally block, so a second download
   * call meanwhile is rejected as busy.
   */
  private boolean downloading;

  private static final class Offer {
    long versionCode; String versionName, url, sha256; long size; JSArray notes = new JSArray();
  }
  /**
   * Carries a message for the user plus the short code used as the rejection code.
   */
  private static final class UpdateException extends Exception {
    final String code;
    UpdateException(String message, String code) { super(message); this.code = code; }
  }

  /**
   * Removes any APK left in the cache by an earlier run; with verifiedCode starting at -1 such a
   * file could never be installed anyway.
   */
  @Override
  public void load() { apkFile().delete(); }

  @PluginMethod
  public void check(PluginCall call) {
    worker.execute(() -> {
      try {
        long current = currentVersionCode();
        Offer next = parseManifest(new String(
            fetch(UpdatePolicy.MANIFEST_URL, UpdatePolicy.MAX_MANIFEST_BYTES), StandardCharsets.UTF_8));
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("currentCode", current);
        // Example: installed code 41 and manifest code 42 gives available; manifest code 41 does
        // not, and the earlier offer stays.
        boolean available = UpdatePolicy.isNewer(next.versionCode, current);
        result.put("available", available);
        if (available) {
          offer = next;
          result.put("versionName", next.versionName);
          result.put("versionCode", next.versionCode);
          result.put("size", next.size);
          result.put("notes", next.notes);
          // True only when the verified file is for this same version code and still exists on
          // disk.
          result.put("downloaded", verifiedCode == next.versionCode && apkFile().isFile());
        }
        call.resolve(result);
      } catch (UpdateException error) {
        call.reject(error.getMessage(), error.code);
      } catch (Exception error) {
        call.reject("Couldn't check for updates. Check your connection and try again.", "network");
      }
    });
  }

  @PluginMethod
  public void download(PluginCall call) {
    // Reading offer once means a check that replaces it mid-download can't change which version
    // this job fetches and verifies.
    Offer next = offer;
    if (next == null) { call.reject("Check for updates first.", "invalid"); return; }
    if (downloading) { call.reject("The update is already downloading.", "busy"); return; }
    downloading = true;
    worker.execute(() -> {
      File file = apkFile();
      try {
        // Cleared before the file is overwritten, so install refuses it while the new bytes are
        // being written.
        verifiedCode = -1;
        downloadTo(next, file);
        verifyApk(next, file);
        verifiedCode = next.versionCode;
        JSObject result = new JSObject();
        result.put("ready", true);
        call.resolve(result);
      } catch (UpdateException error) { file.delete(); call.reject(error.getMessage(), error.code); }
      catch (Exception error) { file.delete(); call.reject("The download didn't finish. Check your connection and try again.", "network"); }
      finally { downloading = false; }
    });
  }

  @PluginMethod
  public void install(PluginCall call) {
    File file = apkFile();
    // A check that finds a newer offer after a download makes this fail until that newer version
    // is downloaded.
    if (offer == null || verifiedCode != offer.versionCode || !file.isFile()) {
      call.reject("Download the update first.", "invalid");
      return;
    }
    final PackageManager packages = getContext().getPackageManager();
    final JSObject result = new JSObject();
    // Without the unknown-sources permission, this app's settings page opens instead and no
    // install starts; install must be called again once it's granted.
    if (!packages.canRequestPackageInstalls()) {
      Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getContext().getPackageName()));
      settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(settings);
      result.put("needsPermission", true);
      call.resolve(result);
      return;
    }
    // The authority is the package name plus .fileprovider, and the read grant flag lets the
    // installer open the resulting content URI.
    Uri uri = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    getContext().startActivity(intent);
    // started only means the installer screen was launched, not that the install finished.
    result.put("started", true);
    call.resolve(result);
  }

  /**
   * getLong and getString throw JSONException when a key is missing or has the wrong type, and
   * check reports that as a network error.
   */
  private Offer parseManifest(String body) throws Exception {
    JSONObject raw = new JSONObject(body);
    Offer next = new Offer();
    next.versionCode = raw.getLong("versionCode");
    next.versionName = raw.getString("versionName");
    next.url = raw.getString("url");
    next.sha256 = UpdatePolicy.normalizeSha256(raw.getString("sha256"));
    next.size = raw.getLong("size");
    if (!UpdatePolicy.isValidVersionName(next.versionName) || !UpdatePolicy.isAllowedApkUrl(next.url)
        || next.sha256 == null || !UpdatePolicy.isValidSize(next.size)) {
      throw new UpdateException("The update information from acme.example isn't valid.", "invalid");
    }
    JSONArray rawNotes = raw.optJSONArray("notes");
    // Notes are optional; null or blank entries are skipped, and reading stops once MAX_NOTES
    // cleaned notes are kept.
    for (int i = 0; rawNotes != null && i < rawNotes.length() && next.notes.length() < UpdatePolicy.MAX_NOTES; i++) {
      String note = UpdatePolicy.cleanNote(rawNotes.optString(i, null));
      if (note != null) next.notes.put(note);
    }
    return next;
  }

  private static HttpsURLConnection open(String address) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    // A URL with any other scheme gives a plain connection and is refused before a request is
    // sent.
    if (!(connection instanceof HttpsURLConnection https)) {
      throw new UpdateException("Updates are only downloaded over https.", "invalid");
    }
    // Redirects aren't followed, so a 3xx reply fails the 200 check below instead of reaching
    // another host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    // getResponseCode sends the request, so callers get a connection whose body is ready to read.
    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
      throw new UpdateException("acme.example didn't return the update (" + connection.getResponseCode() + ").",
          "network");
    }
    return https;
  }

  private static byte[] fetch(String address, int limit) throws Exception {
    HttpsURLConnection connection = open(address);
    try (InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        // Checked before each chunk is written: with a 16384-byte limit, a 16384-byte body passes
        // and 16385 bytes fail.
        if (out.size() + read > limit) {
          throw new UpdateException("The update information is too large.", "invalid");
        }
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  private void downloadTo(Offer next, File target) throws Exception {
    File folder = target.getParentFile();
    // An existing folder skips mkdirs; a failed mkdirs is reported as storage.
    if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
      throw new UpdateException("No space to download the update.", "storage");
    }
    HttpsURLConnection connection = open(next.url);
    // Hashing while streaming avoids reading the file a second time.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long total = 0;
    try (InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[65536];
      long reported = 0;
      int read;
      while ((read = in.read(buffer)) != -1) {
        total += read;
        // The overflowing chunk is rejected before it is written, so the file never holds more
        // than the manifest size.
        if (total > next.size) {
          throw new UpdateException("The download is larger than expected.", "mismatch");
        }
        digest.update(buffer, 0, read);
        out.write(buffer, 0, read);
        // Progress goes out every 256 KiB and once the whole file has arrived.
        if (total - reported >= 262144 || total == next.size) {
          // Example with full 65,536-byte reads and size 600,000: events at 262,144, 524,288 and
          // 600,000.
          reported = total;
          JSObject progress = new JSObject();
          progress.put("received", total);
          progress.put("total", next.size);
          notifyListeners("updateProgress", progress);
        }
      }
    } finally {
      connection.disconnect();
    }
    // Runs after the stream is closed; a short body or a same-size body with another SHA-256 hex
    // both end as mismatch.
    if (total != next.size || !UpdatePolicy.toHex(digest.digest()).equals(next.sha256)) {
      throw new UpdateException("The download doesn't match the published file, so it was deleted.",
          "mismatch");
    }
  }

  private void verifyApk(Offer next, File file) throws Exception {
    PackageManager packages = getContext().getPackageManager();
    // null here means the file couldn't be parsed as a package.
    PackageInfo archive = packages.getPackageArchiveInfo(file.getPath(), signingFlags());
    if (archive == null || !getContext().getPackageName().equals(archive.packageName)) {
      throw new UpdateException("The download isn't Acme App, so it was deleted.", "mismatch");
    }
    long candidate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
        ? archive.getLongVersionCode() : archive.versionCode;
    // Must equal the manifest's code and still be newer than the installed code at this moment.
    if (candidate != next.versionCode || !UpdatePolicy.isNewer(candidate, currentVersionCode())) {
      throw new UpdateException("The download isn't the expected version, so it was deleted.", "mismatch");
    }
    PackageInfo installed = packages.getPackageInfo(getContext().getPackageName(), signingFlags());
    Set<String> installedSigners = signers(installed);
    // Every signer digest of the installed app must appear among the archive's; an empty installed
    // set is refused, since containsAll would pass it for any archive.
    if (installedSigners.isEmpty() || !signers(archive).containsAll(installedSigners)) {
      throw new UpdateException("The download isn't signed by Acme, so it was deleted.", "mismatch");
    }
  }

  private static int signingFlags() {
    // These flags fill signingInfo from API 28 and the signatures array before it, matching what
    // signers reads.
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  @SuppressWarnings("deprecation")
  private static Set<String> signers(PackageInfo info) throws Exception {
    // With several signers the current content signers are used; with one, its certificate
    // history, which can list earlier certificates too.
    Signature[] raw = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
        ? (info.signingInfo == null ? null : info.signingInfo.hasMultipleSigners()
            ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory())
        : info.signatures;
    Set<String> result = new HashSet<>();
    if (raw == null) return result;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Each certificate becomes the lowercase hex SHA-256 of its encoded bytes; digest() resets the
    // MessageDigest, so one instance serves the whole loop.
    for (Signature signature : raw) result.add(UpdatePolicy.toHex(digest.digest(signature.toByteArray())));
    return result;
  }

  @SuppressWarnings("deprecation")
  private long currentVersionCode() throws PackageManager.NameNotFoundException {
    var packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
  }

  private File apkFile() {
    // One fixed path under the cache, so each download overwrites the last and load, download and
    // install all refer to the same file.
    return new File(new File(getContext().getCacheDir(), APK_DIR), APK_NAME);
  }
}
