package co.taltaria.oxyonwallet.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the System WebView's service worker controller, which throws under Robolectric:
 * one controller that keeps the client Capacitor sets at start.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller instance;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  @Resetter
  public static void reset() {
    instance = null;
  }

  static final class Controller extends ServiceWorkerController {
    private ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }
}
