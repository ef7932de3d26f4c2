package uncle.cup.project;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
