/*
 * Registers the app's four custom Capacitor plugins, including the in-app browser, before
 * super.onCreate sets up the bridge activity.
 */
package co.taltaria.oxyonwallet;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(GeoWalletBrowserPlugin.class);
        registerPlugin(OxyonBiometricPlugin.class);
        registerPlugin(OxyonAppPlugin.class);
        registerPlugin(OxyonUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
