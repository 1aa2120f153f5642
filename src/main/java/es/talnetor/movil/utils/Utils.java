package es.talnetor.movil.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import es.talnetor.movil.BaseActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Configuracion;
import es.talnetor.movil.data.DiaEspecial;
import es.talnetor.movil.data.Frecuencia;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.tasks.CargarDatosTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Funciones comunes de la aplicación: carga y actualización de datos, opciones del drawer e idioma.
 */
public class Utils {

    /**
     * Copia el fichero inicial de los assets si no hay un config.json válido y lo carga.
     */
    public static void cargarDatosApp(BaseActivity activity) throws Exception {
        ApplicationData datos = ApplicationData.getInstance();
        // The asset copy is written only when no valid config.json exists; an existing file is not
        // overwritten here.
        if (!datos.hayFicheroConfiguracion(activity)) {
            datos.grabarFicheroInicial(activity);
        }
        // Loaded in both cases, so a fresh install reads the file just copied.
        datos.cargarFicheroConfiguracion(activity);
    }

    /**
     * Lanza la actualización de datos cuando han pasado tiempo_actualizacion_datos milisegundos
     * desde la última.
     */
    public static void actualizarDatosApp(BaseActivity activity) {
        Configuracion configuracion = ApplicationData.getInstance().getConfiguracion();
        // Without loaded configuration there is no period to compare, so nothing starts.
        if (configuracion == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE);
        // 0 when never updated, so the first check passes for any period up to the current time.
        long ultimaActualizacion = sp.getLong("TimestampUltimaActualizacion", 0);
        try {
            // Period in milliseconds, spaces trimmed. Example: "86400000" is one day.
            long periodo = Long.parseLong(configuracion.getTiempo_actualizacion_datos().trim());
            // Example: last update at 1000, now 90000000, period 86400000: the difference of
            // 89999000 reaches the period, so the task starts. A clock set back gives a negative
            // difference and no update.
            if (System.currentTimeMillis() - ultimaActualizacion >= periodo) {
                // Only launches the task; the timestamp is not written here.
                new CargarDatosTask(activity).execute();
            }
        } catch (NumberFormatException e) {
            // Periodo no numérico: no se actualiza.
        }
    }

    public static void mostrarDialogSalida(Activity activity, String titulo) {
        // Not cancelable, so the only way out is accepting, which finishes the activity.
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setCancelable(false)
                .setPositiveButton(R.string.boton_aceptar, (dialog, which) -> activity.finish())
                .show();
    }

    public static boolean googlePlayStoreInstalled(Context context) {
        try {
            // Detects the Play Store by its package name; flags 0 request no extra data.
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
        // iconos_drawer must have at least as many entries as titulos_drawer, or the loop throws
        // ArrayIndexOutOfBoundsException.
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
        // Only changes the given Configuration; the caller applies it.
        configuration.setLocale(new Locale(getSavedLanguage(context)));
        return configuration;
    }

    public static boolean esIdiomaDelSistemaEspanol(Context context) {
        // Reads the app setting, not the device locale.
        return "es".equals(getSavedLanguage(context));
    }

    public static Date addDias(Date fecha, int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        // Negative dias goes back. Calendar rolls months and years, e.g. 31 January plus 1 gives 1
        // February.
        calendar.add(Calendar.DAY_OF_MONTH, dias);
        return calendar.getTime();
    }

    /**
     * Credencial HTTP Basic (usuario:clave en Base64) de la app ante el servidor de datos.
     */
    public static String getClaveAutenticacion() {
        // NO_WRAP keeps a line break out of the header value.
        return Base64.encodeToString("movil:talnetor".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int leidos;
        while ((leidos = in.read(buffer)) != -1) {
            salida.write(buffer, 0, leidos);
        }
        // Decodes only after reading everything, so a multi-byte UTF-8 character split across
        // buffers stays whole.
        return salida.toString("UTF-8");
    }

    /**
     * Frecuencia de la línea para la fecha: la del día especial que la incluye; si no, la de festivos
     * en un festivo de la línea; si no, la que contiene ese día de la semana. Antes de la hora de
     * corte cuenta el día anterior. null si la línea no tiene horario de esa frecuencia en el sentido.
     */
    public static Integer getFrecuenciaDiaNormalizada(Linea linea, Date fecha, Integer sentido) {
        ApplicationData datos = ApplicationData.getInstance();
        try {
            Calendar dia = Calendar.getInstance();
            dia.setTime(fecha);
            // Example: with the cut at 03:00, a query at 01:30 on Saturday uses Friday.
            if (obtenerHora(fecha).before(datos.getHoraDeCorte())) {
                dia.add(Calendar.DAY_OF_MONTH, -1);
            }
            Integer idFrecuencia = null;
            // The first special day that includes the date wins; later ones are skipped.
            for (DiaEspecial especial : linea.getDiasEspeciales()) {
                if (idFrecuencia == null && especial.incluye(dia.getTime())) {
                    idFrecuencia = especial.getIdFrecuencia();
                }
            }
            // Holidays are stored as dd/MM/yyyy strings and must match that format exactly.
            boolean festivo = linea.getFestivos().contains(new SimpleDateFormat("dd/MM/yyyy").format(dia.getTime()));
            for (Frecuencia frecuencia : datos.getFrecuencias(linea.getId())) {
                // Reached only without a special day. On a holiday only a holiday frequency
                // counts, never the weekday one. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
                // The first match in list order wins.
                if (idFrecuencia == null && (festivo ? frecuencia.esFestivo() : frecuencia.contiene(dia.get(Calendar.DAY_OF_WEEK)))) {
                    idFrecuencia = frecuencia.getId();
                }
            }
            // A null idFrecuencia is still looked up; the result is null unless a timetable exists
            // for it.
            return (datos.getHorario(linea.getId(), idFrecuencia, sentido) != null) ? idFrecuencia : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * La hora del día de fecha (HH:mm) sobre el 1 de enero de 1970, como la hora de corte y las
     * horas de los horarios.
     */
    public static Date obtenerHora(Date fecha) throws ParseException {
        // Formatting then parsing drops the date and seconds, e.g. 14:37:59 on any day becomes
        // 14:37 on the epoch day, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.parse(sdf.format(fecha));
    }

    /**
     * El comentario de un horario en el idioma de la pantalla: cada palabra o frase conocida
     * (claves_comentarios_horarios) se cambia por su traducción (comentarios_horarios).
     */
    public static String getComentarioLocalizado(Context context, String comentario) {
        String[] claves = context.getResources().getStringArray(R.array.claves_comentarios_horarios);
        String[] textos = context.getResources().getStringArray(R.array.comentarios_horarios);
        for (int i = 0; i < claves.length; i++) {
            // quote and quoteReplacement keep keys and texts literal, so '.' or '$' are not regex
            // syntax. \b matches only at word-character edges. Keys apply in array order, so a
            // later key can match text inserted by an earlier one. textos must be at least as long
            // as claves.
            comentario = comentario.replaceAll("\\b" + Pattern.quote(claves[i]) + "\\b", Matcher.quoteReplacement(textos[i]));
        }
        return comentario;
    }

    /**
     * Id del color de la zona tarifaria (A a E; otra, sin zona).
     */
    public static int getColorZonaTarifaria(String zona) {
        // Case-sensitive: "a" gets zona_sin. A null zona throws NullPointerException in the
        // switch.
        switch (zona) {
            case "A":
                return R.color.zona_a;
            case "B":
                return R.color.zona_b;
            case "C":
                return R.color.zona_c;
            case "D":
                return R.color.zona_d;
            case "E":
                return R.color.zona_e;
            default:
                return R.color.zona_sin;
        }
    }

    public static Drawable getDrawableZonaTarifaria(Context context, String zona) {
        return new ColorDrawable(ContextCompat.getColor(context, getColorZonaTarifaria(zona)));
    }

    /**
     * Muestra el diálogo de ayuda mientras su clave en es.talnetor.movil.appSPAyuda no esté a false
     * ("no volver a mostrar").
     */
    public static void mostrarAyuda(FragmentManager fm, Context context, String clave, DialogFragment ayuda) {
        // Skipped once state is saved, because showing a fragment then throws
        // IllegalStateException. A missing key means show.
        if (!fm.isStateSaved() && context.getSharedPreferences("es.talnetor.movil.appSPAyuda",
                Context.MODE_PRIVATE).getBoolean(clave, true)) {
            // The preference key also serves as the fragment tag.
            ayuda.show(fm, clave);
        }
    }
}
