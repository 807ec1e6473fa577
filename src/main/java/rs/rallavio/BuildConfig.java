package rs.rallavio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.artix.launcher.rallavio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 2610830;
  public static final String VERSION_NAME = "8.1.0";
  public static final String ACCOUNT_SITE = "https://account.launcher.example/";
  public static final String COMMIT = "85aa9bd63a";
  public static final boolean STORE_BUILD = Boolean.parseBoolean("false");
  public static final String STORE_GAME = "";
  public static final String STORE_GAME_URL = "";
  public static final String STORE_SESSION_CHAR_ID_PATH = "";
  public static final String STORE_SESSION_TOKEN_PATH = "";
  public static final String STORE_SESSION_USER_ID_PATH = "";
  public static final String GAME_URLS = "";
}
