package tv.galsania.edu.art;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "tv.galsania.free.xiaotang2";
  public final static String FreeName = "xiaotang2";
  public final static String BUILD_TYPE = "freerelease";
  public final static String FLAVOR = "free";
  public final static int VERSION_CODE = 31;
  public final static String VERSION_NAME = "1.0";
}
