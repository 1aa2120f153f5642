/*
 * Holds app-wide constants for a multidex application: a request code for the location permission,
 * and the names of several SharedPreferences files, each followed by the indented keys grouped
 * under it. The ajustes_idioma key stands alone, outside those groups.
 */
package es.talnetor.movil;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    /**
     * Request code sent with a location-permission request, so the result that comes back can be
     * matched to that request.
     */
    public static final int PETICION_PERMISO_LOCALIZACION = 123;

    /**
     * Each NOMBRE_SP_* constant is a preferences file name, and the indented SP_* constants under
     * it are grouped with that file.
     */
    public static final String NOMBRE_SP_CONFIG_VERSION = "es.talnetor.movil.appSPConfigVersion";
        public static final String SP_VERSION_DATOS = "VersionDatos";
        public static final String SP_MENSAJE_INICIAL = "MensajeInicial";
        public static final String SP_TIMESTAMP_ULTIMA_ACTUALIZACION = "TimestampUltimaActualizacion";
    public static final String NOMBRE_SP_AYUDA = "es.talnetor.movil.appSPAyuda";
        public static final String SP_AYUDA_HORARIOS = "AyudaHorarios";
        public static final String SP_AYUDA_DETALLE_PARADA = "AyudaDetalleParada";
        public static final String SP_AYUDA_TIEMPO_REAL = "AyudaTiempoReal";
        public static final String SP_AYUDA_TERMOMETRO = "AyudaTermometro";
        public static final String SP_AYUDA_BILLETE_SENCILLO_DIGITAL = "AyudaBilleteSencilloDigital";
    public static final String NOMBRE_SP_LINEAS_FAVORITAS = "appSPLineasFavoritas";
        public static final String SP_LINEAS_FAVORITAS = "LineasFavoritas";
    public static final String NOMBRE_SP_PARADAS_FAVORITAS = "es.talnetor.movil.appSPParadasFavoritas";
        public static final String SP_PARADAS_FAVORITAS = "ParadasFavoritas";
    /**
     * Language setting key, with no file name listed next to it here.
     */
    public static final String SP_AJUSTES_IDIOMA = "ajustes_idioma";

}
