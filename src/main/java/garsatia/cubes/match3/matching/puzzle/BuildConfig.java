package garsatia.cubes.match3.matching.puzzle;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "garsatia.cubes.match3.matching.puzzle";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 4;
}
