package in.sydavel.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.sydavel.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 191;
  public static final String VERSION_NAME = "5.3.12";
  // Fields from build type: release
  public static final String API_DEV_ENDPOINT = "";
  public static final boolean BUILD_TYPE_DEBUG = false;
}
