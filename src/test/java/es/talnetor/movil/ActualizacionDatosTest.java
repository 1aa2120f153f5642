/*
 * Checks the data update that runs when a screen opens. The app asks the local data server for a
 * newer data version, but only once the update period has passed since the timestamp kept in
 * shared preferences. Each test publishes data on the server, sets or clears that timestamp,
 * starts MainActivity and waits until the timestamp moves. After each test the bundled data is
 * published and loaded again, so every test starts from the same version.
 */
package es.talnetor.movil;

import static es.talnetor.movil.Pantalla.esperarA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import es.talnetor.movil.data.ApplicationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import servidores.ServidorDatosTransporte;

/**
 * La actualización de datos al volver a una pantalla: la consulta previa al servidor de datos y
 * sus tres respuestas (nada nuevo, datos nuevos, aplicación obsoleta).
 */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionDatosTest {

    private final Context contexto = RuntimeEnvironment.getApplication();
    private final ApplicationData datos = ApplicationData.getInstance();
    /**
     * The bundled configuration, read from the assets file. It is the base for the variants each
     * test publishes and what the server is reset to.
     */
    private String mIncluidos;

    @Before
    public void preparar() throws Exception {
        ServidorDatosTransporte.start();
        mIncluidos = new String(Files.readAllBytes(Paths.get("src/main/assets/config_inicial.json")), StandardCharsets.UTF_8);
        // Loads the bundled data into the app before each test.
        Pantalla.datosIncluidos(contexto);
    }

    @After
    public void restaurar() throws Exception {
        ServidorDatosTransporte.publicarDatos(mIncluidos);
        Pantalla.datosIncluidos(contexto);
    }

    private SharedPreferences versionDatos() {
        return contexto.getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE);
    }

    private long ultimaActualizacion() {
        // Returns 0 when the key is absent, which is why tests that remove it wait for a value
        // above 0.
        return versionDatos().getLong("TimestampUltimaActualizacion", 0);
    }

    @Test
    public void datosNuevosSeDescarganYSeCarganPasadoElPeriodo() throws Exception {
        // Bumping the version string and renaming one line's description gives newer data whose
        // arrival can be seen.
        ServidorDatosTransporte.publicarDatos(mIncluidos.replace("\"4.4.3.1\"", "\"4.4.3.2\"")
                .replace("Plaza Mayor - Avenida del Puerto", "Plaza Mayor - Puerto Nuevo"));
        // Actualizado hace menos de tiempo_actualizacion_datos (un día): no se consulta
        Robolectric.buildActivity(MainActivity.class).setup();
        // No update is expected here, so there is no timestamp change to wait on; a fixed pause is
        // used instead.
        Thread.sleep(500);
        Pantalla.esperar();
        assertEquals("4.4.3.1", datos.getVersionDatos(contexto));

        // 86400000 ms is one day. Backdating the timestamp by that much makes the period count as
        // passed.
        long haceUnDia = System.currentTimeMillis() - 86400000L;
        versionDatos().edit().putLong("TimestampUltimaActualizacion", haceUnDia).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The timestamp is rewritten when the check runs, so a value above haceUnDia marks the
        // update as done.
        esperarA(() -> ultimaActualizacion() > haceUnDia);
        assertEquals("4.4.3.2", datos.getVersionDatos(contexto));
        assertEquals("Plaza Mayor - Puerto Nuevo", datos.getLinea("bus", 1).getDescripcion());
    }

    @Test
    public void sinDatosNuevosSeQuedanLosQueHay() throws Exception {
        // With no timestamp stored, the app checks at once.
        versionDatos().edit().remove("TimestampUltimaActualizacion").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        esperarA(() -> ultimaActualizacion() > 0);
        // The server holds the same version, so nothing changes, and a config.json must be present
        // in the app's files afterwards.
        assertEquals("4.4.3.1", datos.getVersionDatos(contexto));
        assertTrue(contexto.getFileStreamPath("config.json").exists());
    }

    @Test
    public void datosParaUnaAplicacionMasNuevaPidenActualizarlaEnLaTienda() throws Exception {
        // Data marked with a version for a newer app: the loaded data stays at the old version and
        // the app asks to be updated.
        ServidorDatosTransporte.publicarDatos(mIncluidos.replace("\"4.4.3.1\"", "\"4.4.4.0\""));
        PackageInfo tienda = new PackageInfo();
        tienda.packageName = "com.android.vending";
        // A store app is installed before the activity starts, because the test expects the
        // neutral button to open the store page.
        shadowOf(contexto.getPackageManager()).installPackage(tienda);
        versionDatos().edit().remove("TimestampUltimaActualizacion").commit();
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperarA(() -> ultimaActualizacion() > 0);
        assertEquals("4.4.3.1", datos.getVersionDatos(contexto));

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals(inicio.getString(R.string.error_app_obsoleta),
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialogo).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Pantalla.esperar();
        // The neutral button must start an ACTION_VIEW intent for the app's store page and finish
        // MainActivity.
        Intent tiendaAbierta = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tiendaAbierta.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=es.talnetor.movil", tiendaAbierta.getDataString());
        assertTrue(inicio.isFinishing());
    }
}
