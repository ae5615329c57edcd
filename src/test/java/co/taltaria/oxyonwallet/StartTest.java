package co.taltaria.oxyonwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a user does: `mvn -B test -Dtest=StartTest` prints what OxyonApp.getInfo answers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsTheBridgeWithItsPluginsAndAnswersGetInfo() throws Exception {
    WebUi ui = WebUi.start();

    for (String plugin : new String[] {"GeoWalletBrowser", "OxyonBiometric", "OxyonApp", "OxyonUpdate"}) {
      assertNotNull(plugin, ui.activity.getBridge().getPlugin(plugin));
    }
    String url = shadowOf(ui.webView).getLastLoadedUrl();
    assertEquals("https://localhost", url);
    WebResourceResponse page =
        ui.activity.getBridge().getLocalServer().shouldInterceptRequest(WebUi.request(url + "/", true));
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Acme App</h1>"));

    JSONObject info = ui.call("OxyonApp", "getInfo", new JSObject());
    System.out.println("OxyonApp.getInfo -> " + info.getJSONObject("data"));
    assertTrue(info.getBoolean("success"));
    assertEquals("1.3.0", info.getJSONObject("data").getString("version"));
    assertEquals("10300", info.getJSONObject("data").getString("build"));
  }
}
