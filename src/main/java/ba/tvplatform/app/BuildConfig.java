package ba.tvplatform.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.kingtv.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "0.7.1";
    public static final String API_BASE_URL = "https://tvplatform.example";
    public static final String PORTAL_BASE_URL = System.getProperty("kingtv.portal", "https://device-portal.example");
    public static final String UPDATE_BASE_URL = System.getProperty("kingtv.updates", "https://updates.example");
}
