package cc.wellaza.autogps;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cc.wellaza.autogps";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 156;
    public static final String VERSION_NAME = "2.131";
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/gps/update.json";
    public static final String VWORLD_API_KEY = "YOUR_VWORLD_KEY";
}
