package co.taltaria.oxyonwallet;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OxyonBiometric")
public class OxyonBiometricPlugin extends Plugin {
}
