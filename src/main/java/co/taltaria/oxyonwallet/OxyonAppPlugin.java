/*
 * Reports the installed app's version name and numeric build code to the web layer through one
 * Capacitor call, which resolves with both or rejects if the package lookup fails.
 */
package co.taltaria.oxyonwallet;

import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OxyonApp")
public class OxyonAppPlugin extends Plugin {
  @PluginMethod
  public void getInfo(PluginCall call) {
    try {
      var packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      // From API 28 the long version code is read, which also carries the major part; older
      // releases only offer the int versionCode field.
      long build = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
          ? packageInfo.getLongVersionCode()
          : packageInfo.versionCode;
      JSObject result = new JSObject();
      result.put("version", packageInfo.versionName);
      // Sending build as a string keeps a 64-bit code exact in JavaScript, whose numbers lose
      // precision above 2^53.
      result.put("build", String.valueOf(build));
      call.resolve(result);
    } catch (PackageManager.NameNotFoundException error) {
      call.reject("App info unavailable.");
    }
  }
}
