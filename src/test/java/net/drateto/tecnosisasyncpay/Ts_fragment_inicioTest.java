/*
 * Checks the home fragment of the main screen against the simulated payments server. It covers the
 * balance and its token, the upload of offline sales queued in encrypted preferences, the NFC
 * check before a trip, and the return to login once the session has ended. Each test logs in,
 * opens the main activity with the login's intent, and polls until the asynchronous server calls
 * show their results. ultimaPeticion searches the server's request list to inspect what the home
 * sent.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_MovimientoSesion;
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_TransaccionesBillete;
import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class Ts_fragment_inicioTest extends PruebaModulo {

    private static Fragment inicio(TS_MainActivity principal) {
        // The home is the primary navigation fragment of the nav host in TS_flInicio. Its child
        // manager holds the dialogs the home opens.
        return principal.getSupportFragmentManager().findFragmentById(R.id.TS_flInicio)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The balance of the account (cta/sdo) in a new balance token (tok/cre, first title), the session and the user. */
    @Test
    public void muestraSaldoConSuToken() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        ana.titulos.add(new ServidorPagos.Titulo(7, "JOV", "Joven"));
        ServidorPagos.recargar(ana, 1250);
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("ana", "clave1"));

        // The server round trip is asynchronous, so the test polls until 1250 cents show as
        // "12,50€".
        esperar(() -> texto(principal, R.id.TS_txtCRSaldo).equals("12,50€"));
        assertEquals(1250, TS_GlobalAplication.Companion.getUltimoTokenSaldo().getSaldo());
        JSONObject token = ultimaPeticion("tok", "cre");
        // The balance token request names the user's first title by its code.
        assertEquals("JOV", token.getString("tit"));
        assertEquals("Ana García", texto(principal, R.id.TS_txtInicioNombreUsuario));
        assertEquals("Código: " + ana.codigo(), texto(principal, R.id.TS_txtInicioCodigo));
        // The title's description, "Joven", is shown in upper case.
        assertEquals("Título: JOVEN", texto(principal, R.id.TS_txtInicioTitulo));
        assertTrue(texto(principal, R.id.TS_txtInicioSCActualizado).startsWith("Actualizado:"));
    }

    /** Sales queued offline go up first (app/bil); then the lower balance, the last ticket and the session's spending. */
    @Test
    public void subeLaColaYMuestraElBilleteDeLaSesion() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        ServidorPagos.recargar(ana, 1000);
        Intent aPrincipal = entrar("ana", "clave1");
        TS_MainActivity primera = abrir(TS_MainActivity.class, aPrincipal);
        // Waiting here makes sure the balance token exists before it is read.
        esperar(() -> texto(primera, R.id.TS_txtCRSaldo).equals("10,00€"));
        String tokenSaldo = TS_GlobalAplication.Companion.getUltimoTokenSaldo().getTokenString();
        String tokenBillete = "1|0|3|20261213101500|1|150|850|12|1|20261213101500|101|A|105|B|1|4|1|1|987654|7|1|1|0|3|0";
        // Queues one pending pair of balance token and ticket token as a JSON list under
        // "tknlist". commit writes it before the next screen opens.
        TS_GlobalAplication.Companion.getEncryShPrefTokenPar().edit()
                .putString("tknlist", new Gson().toJson(Collections.singletonList(new TS_TokenPar(tokenSaldo, tokenBillete)))).commit();

        // Opening the main screen again uploads the queue, and the server's balance drops from
        // 1000 to 850.
        TS_MainActivity segunda = abrir(TS_MainActivity.class, aPrincipal);
        esperar(() -> texto(segunda, R.id.TS_txtCRSaldo).equals("8,50€"));
        JSONObject subida = ultimaPeticion("app", "bil");
        assertEquals(tokenBillete, subida.getJSONArray("registros").getJSONObject(0).getString("tokbil"));
        assertEquals(850, ana.cuenta.saldo);
        // A finished upload leaves an empty JSON list, not a missing key.
        assertEquals("[]", TS_GlobalAplication.Companion.getEncryShPrefTokenPar().getString("tknlist", ""));

        TS_MainActivity principal = abrir(TS_MainActivity.class, aPrincipal);

        esperar(() -> principal.findViewById(R.id.TS_cvInicioBillete).getVisibility() == View.VISIBLE);
        assertEquals("Línea 12", texto(principal, R.id.TS_txtInicioLinea));
        // The session's spending is the 150 cents between 1000 and 850, from one ticket.
        esperar(() -> texto(principal, R.id.TS_txtInicioDatosSesion).equals("1,50€ (1 billete)"));

        pulsar(principal.findViewById(R.id.TS_cvInicioBillete));
        esperar(() -> inicio(principal).getChildFragmentManager().findFragmentByTag("DialogVerBillete") instanceof TS_Dialog_TransaccionesBillete);
        pulsar(principal.findViewById(R.id.TS_llInicioDatosSesion));
        // This dialog is checked right after the click, without polling.
        assertTrue(inicio(principal).getChildFragmentManager().findFragmentByTag("DialogConsumoSesion") instanceof TS_Dialog_MovimientoSesion);
    }

    /** "VOY A VIAJAR" opens the trip screen when NFC is on, and says so when the phone has no NFC. */
    @Test
    public void voyAViajarCompruebaElNfc() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("ana", "clave1"));

        // Without NFC hardware the home shows its NFC dialog and starts no activity.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        pulsar(principal.findViewById(R.id.TS_btnInicioSubirBus));
        esperar(() -> inicio(principal).getChildFragmentManager().findFragmentByTag("DialogNFC") != null);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(principal)).setEnabled(true);
        principal.findViewById(R.id.TS_btnInicioSubirBus).postDelayed(() -> { }, 600);
        // Advances the main looper clock by 600 ms before the second press.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        pulsar(principal.findViewById(R.id.TS_btnInicioSubirBus));
        siguienteActividad(TS_ReaderCardActivity.class);
        // Starting a trip leaves the sold-out flag cleared.
        assertTrue(!TS_GlobalAplication.Companion.getTodosVendidos());
    }

    /** When the server has ended the session (coderr 50), the home sends the user back to the login. */
    @Test
    public void sesionCaducadaVuelveAlLogin() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        Intent aPrincipal = entrar("ana", "clave1");
        // Ending the server's sessions after login makes the home's next request fail with the
        // session error.
        ServidorPagos.cerrarSesiones();

        TS_MainActivity principal = abrir(TS_MainActivity.class, aPrincipal);
        Intent aLogin = siguienteActividad(TS_LoginActivity.class);
        assertEquals(ServidorPagos.CODERR_SESION, aLogin.getStringExtra("ErrorSesion"));
        assertTrue(principal.isFinishing());
        TS_LoginActivity login = abrir(TS_LoginActivity.class, aLogin);
        // The login screen reads ErrorSesion and shows the no-autologin message in a dialog.
        assertEquals(login.getString(R.string.TS_NoAutologin), TS_LoginActivityTest.mensajeDelDialogo(login));
    }

    private static JSONObject ultimaPeticion(String cla, String ins) throws Exception {
        List<JSONObject> peticiones = ServidorPagos.peticiones();
        // Walks from the newest request backwards, so the most recent cla/ins match is returned.
        for (int i = peticiones.size() - 1; i >= 0; i--) {
            JSONObject p = peticiones.get(i);
            if (cla.equals(p.getString("cla")) && ins.equals(p.getString("ins"))) return p;
        }
        throw new AssertionError("Sin petición " + cla + "/" + ins);
    }
}
