package net.quasanor.prometheus.detex;

/**
 * Build constants that the Android Gradle plugin would generate.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.quasanor.prometheus.detex";
  public static final boolean DEBUG_CREDENTIALS = false;
}
