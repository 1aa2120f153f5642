/*
 * Opens the options screen from the main menu for users at several debug levels and checks what
 * each control stores or starts: the NFC protocol, sound, debug switches, the second server, DNI
 * dates, language and reset. Several settings are read back from encrypted preferences under keys
 * ending in the logged-in user's key. The second argument of usuario gives the level: 0 hides the
 * debug panel, 1 is a debug user without the second-server row, and 2 is the advanced user who can
 * pick the second server.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_fragment_opcionesTest extends PruebaMenuPrincipal {

    private static SharedPreferences preferencias() {
        return TS_GlobalAplication.Companion.getEncryptedSharedPref();
    }

    private static String key() {
        // Dereferences the login credentials, which a reset sets to null, so call it only while
        // logged in.
        return TS_GlobalAplication.Companion.getCredencialesLogin().getKey();
    }

    /** Menu → options: the data shown, the NFC protocol (its dialog on the saved one), sound, debug switches and screens. */
    @Test
    public void opcionesDeUnUsuarioDeDepuracion() {
        ServidorPagos.Usuario ana = usuario("ana", 1);
        TS_MainActivity principal = abrirDesdeMenu(ana, R.id.ts_action_opciones);
        assertEquals("Versión App: " + TS_GlobalAplication.Companion.getVersionApp(), texto(principal, R.id.TS_txtOpcVersion));
        assertEquals("URL Incidencias: https://pago.example/incidencia.html", texto(principal, R.id.TS_txturlincidencia));

        assertEquals("2J", texto(principal, R.id.dialog_protocolo));
        pulsar(principal.findViewById(R.id.showProtDialog));
        AlertDialog protocolos = (AlertDialog) ShadowDialog.getLatestDialog();
        // The saved protocol, shown as "2J", is the second list entry, so it comes already
        // checked.
        assertEquals(1, protocolos.getListView().getCheckedItemPosition());
        // Picking the third entry and saving stores 126 under protSeleccionado and shows "3". The
        // item click needs no view, hence null.
        protocolos.getListView().performItemClick(null, 2, 2);
        pulsar(principal.findViewById(R.id.btnGuardarProtocolo));
        assertEquals(126, preferencias().getInt("protSeleccionado" + key(), 0));
        assertEquals("3", texto(principal, R.id.dialog_protocolo));

        pulsar(principal.findViewById(R.id.TS_swtOpcSonido));
        assertTrue(preferencias().getBoolean("sonido" + key(), false));

        // The offline switch stays hidden until the debug switch is turned on.
        assertEquals(View.GONE, principal.findViewById(R.id.TS_swtOpcOffline).getVisibility());
        pulsar(principal.findViewById(R.id.TS_swtOpcDebug));
        assertTrue(TS_Util.INSTANCE.UsuarioEnDebug());
        pulsar(principal.findViewById(R.id.TS_swtOpcOffline));
        assertTrue(preferencias().getBoolean("debugChkOffline" + key(), false));

        pulsar(principal.findViewById(R.id.btnRechazarEula));
        // The rejection reaches the server in the background, so the test polls the server's user
        // until its flag clears.
        esperar(() -> !ana.eulaAceptada);

        pulsar(principal.findViewById(R.id.btnOptDniPrueba));
        // This screen is checked only by the class name in its intent and is not opened.
        assertEquals("net.drateto.tecnosisasyncpay.Leftovers.TS_DNIeActivity", siguienteActividad().getComponent().getClassName());
        pulsar(principal.findViewById(R.id.TS_btnDebug));
        abrir(TS_DebugActivity.class, siguienteActividad(TS_DebugActivity.class));
        pulsar(principal.findViewById(R.id.TS_btnReporteAntiguo));
        abrir(net.drateto.tecnosisasyncpay.Leftovers.TS_FragmentReportarError.class,
                siguienteActividad(net.drateto.tecnosisasyncpay.Leftovers.TS_FragmentReportarError.class));
        assertEquals(View.GONE, principal.findViewById(R.id.TS_llOpcServ2).getVisibility());
    }

    /** An advanced debug user's second server: the requests that carry the session go there too. */
    @Test
    public void elSegundoServidorValeTambienConSesion() {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 2), R.id.ts_action_opciones);
        pulsar(principal.findViewById(R.id.TS_opc_chkServidor2));
        // getUrl(true) builds the URL for requests that carry the session. With the second server
        // chosen, it must hold both s=2 and the session parameter.
        String url = TS_Util.INSTANCE.getUrl(true);
        assertTrue(url, url.contains("&s=2&ses="));
    }

    /** Reset: confirmed, it logs, clears the module's data and user, and starts the module again. */
    @Test
    public void restablecerBorraLosDatosYReinicia() throws Exception {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 0), R.id.ts_action_opciones);
        // The key is read before the reset because key() fails once the credentials are null.
        String key = key();
        assertEquals(View.GONE, principal.findViewById(R.id.TS_llOpcDebug).getVisibility());

        pulsar(principal.findViewById(R.id.ts_btnOpcReset));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's confirm button before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();

        siguienteActividad(TS_SplashScreenActivity.class);
        assertTrue(texto(ultimoLog("actApp")).startsWith("RESTABLECER APP"));
        assertFalse(preferencias().contains("perf" + key));
        assertNull(TS_GlobalAplication.Companion.getCredencialesLogin());
    }

    /** The DNI dates are stored only when all four are empty or 6 characters long. */
    @Test
    public void fechasDelDniTodasOninguna() {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 1), R.id.ts_action_opciones);
        ((EditText) principal.findViewById(R.id.TS_txtOpFeNac)).setText("010203");
        ((EditText) principal.findViewById(R.id.TS_txtOpFeExp)).setText("300101");
        ((EditText) principal.findViewById(R.id.TS_txtOpFeNacTutor)).setText("7001");
        pulsar(principal.findViewById(R.id.TS_btnopGuFs));
        // One date of 4 characters blocks all four, and nothing is stored.
        assertFalse(preferencias().contains("DNIFecNac"));

        ((EditText) principal.findViewById(R.id.TS_txtOpFeNacTutor)).setText("700101");
        pulsar(principal.findViewById(R.id.TS_btnopGuFs));
        // These date keys have no user suffix. An empty field is stored as an empty string, not
        // left out.
        assertEquals("010203", preferencias().getString("DNIFecNac", null));
        assertEquals("300101", preferencias().getString("DNIFecExp", null));
        assertEquals("700101", preferencias().getString("DNIFecNacTutor", null));
        assertEquals("", preferencias().getString("DNIFecExpTutor", null));
    }

    /** English picked in the language dialog: the screen is made again in English. */
    @Test
    public void elIdiomaElegidoRehaceLaPantalla() {
        ServidorPagos.Usuario ana = usuario("ana", 0);
        // The controller keeps following the activity across recreation, so controlador.get()
        // after the language change returns the new instance.
        ActivityController<TS_MainActivity> controlador = Robolectric.buildActivity(TS_MainActivity.class, entrar(ana.usu, ana.clv)).setup();
        TS_MainActivity principal = controlador.get();
        shadowOf(principal).clickMenuItem(R.id.ts_action_opciones);
        shadowOf(Looper.getMainLooper()).idle();

        pulsar(principal.findViewById(R.id.showlangdialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TS_MainActivity rehecha = controlador.get();
        // A different instance shows the activity was recreated, not just relabelled.
        assertNotSame(principal, rehecha);
        assertEquals("en", TS_Util.INSTANCE.getPreferredLocale(rehecha));
        assertEquals("English", texto(rehecha, R.id.dialog_language));
        assertEquals("Delete the data and restart", texto(rehecha, R.id.ts_btnOpcReset));
    }
}
