package es.talnetor.movil.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import es.talnetor.movil.BaseActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Configuracion;
import es.talnetor.movil.tasks.CargarDatosTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Funciones comunes de la aplicación: carga y actualización de datos, opciones del drawer e idioma.
 */
public class Utils {

    /**
     * Copia el fichero inicial de los assets si no hay un config.json válido y lo carga.
     */
    public static void cargarDatosApp(BaseActivity activity) throws Exception {
        ApplicationData datos = ApplicationData.getInstance();
        if (!datos.hayFicheroConfiguracion(activity)) {
            datos.grabarFicheroInicial(activity);
        }
        datos.cargarFicheroConfiguracion(activity);
    }

    /**
     * Lanza la actualización de datos cuando han pasado tiempo_actualizacion_datos milisegundos
     * desde la última.
     */
    public static void actualizarDatosApp(BaseActivity activity) {
        Configuracion configuracion = ApplicationData.getInstance().getConfiguracion();
        if (configuracion == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE);
        long ultimaActualizacion = sp.getLong("TimestampUltimaActualizacion", 0);
        try {
            long periodo = Long.parseLong(configuracion.getTiempo_actualizacion_datos().trim());
            if (System.currentTimeMillis() - ultimaActualizacion >= periodo) {
                new CargarDatosTask(activity).execute();
            }
        } catch (NumberFormatException e) {
            // Periodo no numérico: no se actualiza.
        }
    }

    public static void mostrarDialogSalida(Activity activity, String titulo) {
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setCancelable(false)
                .setPositiveButton(R.string.boton_aceptar, (dialog, which) -> activity.finish())
                .show();
    }

    public static boolean googlePlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Títulos del drawer en el orden de BaseActivity.OPCION_*.
     */
    public static String[] obtenerListaTitulosOpcionesDrawer(Context context) {
        return context.getResources().getStringArray(R.array.titulos_drawer);
    }

    public static List<DrawerItem> obtenerListaOpcionesDrawer(Context context) {
        String[] titulos = obtenerListaTitulosOpcionesDrawer(context);
        String[] iconos = context.getResources().getStringArray(R.array.iconos_drawer);
        List<DrawerItem> lista = new ArrayList<>(titulos.length);
        for (int i = 0; i < titulos.length; i++) {
            lista.add(new DrawerItem(iconos[i], titulos[i]));
        }
        return lista;
    }

    /**
     * Idioma elegido en ajustes ("es" o "en"); sin elección, español.
     */
    public static String getSavedLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ajustes_idioma", "es");
    }

    public static Configuration updateConfiguration(Configuration configuration, Context context) {
        configuration.setLocale(new Locale(getSavedLanguage(context)));
        return configuration;
    }

    public static boolean esIdiomaDelSistemaEspanol(Context context) {
        return "es".equals(getSavedLanguage(context));
    }

    public static Date addDias(Date fecha, int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.add(Calendar.DAY_OF_MONTH, dias);
        return calendar.getTime();
    }

    /**
     * Credencial HTTP Basic (usuario:clave en Base64) de la app ante el servidor de datos.
     */
    public static String getClaveAutenticacion() {
        return Base64.encodeToString("movil:talnetor".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int leidos;
        while ((leidos = in.read(buffer)) != -1) {
            salida.write(buffer, 0, leidos);
        }
        return salida.toString("UTF-8");
    }
}
