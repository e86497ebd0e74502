package plus.H5F5B11F0;

/**
 * Build-time constants and configuration values.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "plus.H5F5B11F0";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 63;
    public static final String VERSION_NAME = "0.0.63";
    public static final boolean OFFLINE_MODE = true;
}
