package es.talnetor.movil;

/**
 * Constantes de la aplicación.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "es.talnetor.movil";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 470;

    /**
     * Nombre de la versión.
     */
    public static final String VERSION_NAME = "4.4.3";
}
