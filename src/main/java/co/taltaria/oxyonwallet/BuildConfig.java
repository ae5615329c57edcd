package co.taltaria.oxyonwallet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.oxyon.wallet";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean SELF_UPDATE = true;
    public static final int VERSION_CODE = 10300;
    public static final String VERSION_NAME = "1.3.0";
}
