/*
 * Tests the login screen against the fake server: a normal login and what it stores, a wrong
 * password, pending terms, the remember checkbox, and the offline and no-answer paths that log in
 * from data kept by an earlier login. Session and user data are read back from the application's
 * companion object and its encrypted preferences. sinConexion and mensajeDelDialogo are also used
 * by the other tests in the package.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_LoginActivityTest extends PruebaModulo {

    @Test
    public void entraConElUsuarioDelServidor() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        ana.perfil = 0;

        entrar("ana", "clave1");

        // The first request is the login (app/log with tipo lgi), and the second is the profile
        // read usu/lee.
        JSONObject login = ServidorPagos.peticiones().get(0);
        assertEquals("app/log/lgi", login.getString("cla") + "/" + login.getString("ins") + "/" + login.getString("tipo"));
        assertEquals("usu/lee", ServidorPagos.peticiones().get(1).getString("cla") + "/" + ServidorPagos.peticiones().get(1).getString("ins"));
        // The server's session id is kept in the global credentials, and the current user's id is
        // the server's user code.
        assertEquals(ServidorPagos.sesionDe(ana), TS_GlobalAplication.Companion.getCredencialesLogin().getIdSesion());
        assertEquals(ana.codigo(), TS_GlobalAplication.Companion.getUsuarioActual().getId());
        String key = TS_GlobalAplication.Companion.getCredencialesLogin().getKey();
        // The profile and the display name are cached in encrypted preferences under "perf" and
        // "desses" followed by the credentials key.
        assertTrue(TS_GlobalAplication.Companion.getEncryptedSharedPref().getString("perf" + key, "").contains("García"));
        assertEquals("Ana García", TS_GlobalAplication.Companion.getEncryptedSharedPref().getString("desses" + key, ""));
    }

    @Test
    public void contrasenaIncorrectaMuestraElErrorDelServidor() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        TS_LoginActivity login = abrir(TS_LoginActivity.class, abrirModulo("es"));
        escribir(login, R.id.TS_tlLoginUsu, "ana");
        escribir(login, R.id.TS_tlLoginPass, "otra");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));

        // The server's message shows in the error label, the button is enabled again for a retry,
        // and no screen is started.
        esperar(() -> texto(login, R.id.TS_txtLoginError).equals("Usuario o contraseña incorrectos"));
        assertTrue(login.findViewById(R.id.TS_btnInicioSesion).isEnabled());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Terms pending: the terms page from usu/eula, accepted → usu/eula acepta → main screen. */
    @Test
    public void aceptaLosTerminosPendientes() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        // Marked as not accepted so the login stops at the terms screen.
        ana.eulaAceptada = false;
        TS_LoginActivity login = abrir(TS_LoginActivity.class, abrirModulo("es"));
        escribir(login, R.id.TS_tlLoginUsu, "ana");
        escribir(login, R.id.TS_tlLoginPass, "clave1");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));

        Intent aTerminos = siguienteActividad(net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones.class);
        net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones terminos =
                abrir(net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones.class, aTerminos);
        WebView pagina = terminos.findViewById(R.id.TS_wvTerm);
        esperar(() -> (ServidorPagos.URL_CONDICIONES + "#esp").equals(shadowOf(pagina).getLastLoadedUrl()));
        // The accept button stays disabled until the page is scrolled.
        assertFalse(terminos.findViewById(R.id.TS_btnTermAceptar).isEnabled());
        pagina.scrollTo(0, 10);
        pulsar(terminos.findViewById(R.id.TS_btnTermAceptar));
        // Accepting sets RESULT_OK, which is then delivered to login by hand because Robolectric
        // does not pass results between activities.
        assertEquals(Activity.RESULT_OK, shadowOf(terminos).getResultCode());

        shadowOf(login).receiveResult(aTerminos, shadowOf(terminos).getResultCode(), shadowOf(terminos).getResultIntent());
        siguienteActividad(TS_MainActivity.class);
        List<JSONObject> peticiones = ServidorPagos.peticiones();
        // The last request must be the acceptance: cla usu, ins eula and accion acepta.
        JSONObject eula = peticiones.get(peticiones.size() - 1);
        assertEquals("usu/eula/acepta", eula.getString("cla") + "/" + eula.getString("ins") + "/" + eula.getString("accion"));
        assertTrue(ana.eulaAceptada);
    }

    @Test
    public void recuerdaUsuarioYContrasena() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        TS_LoginActivity login = abrir(TS_LoginActivity.class, abrirModulo("es"));
        // The remember box is ticked before typing.
        pulsar(login.findViewById(R.id.TS_chkLoginRecordar));
        escribir(login, R.id.TS_tlLoginUsu, "ana");
        escribir(login, R.id.TS_tlLoginPass, "clave1");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));
        siguienteActividad(TS_MainActivity.class);

        // A fresh login screen opened after the remembered login must come up with the box ticked
        // and both fields filled.
        TS_LoginActivity otraVez = abrir(TS_LoginActivity.class, new Intent(login, TS_LoginActivity.class));
        assertTrue(((CheckBox) otraVez.findViewById(R.id.TS_chkLoginRecordar)).isChecked());
        assertEquals("ana", ((com.google.android.material.textfield.TextInputLayout) otraVez.findViewById(R.id.TS_tlLoginUsu)).getEditText().getText().toString());
        assertEquals("clave1", ((com.google.android.material.textfield.TextInputLayout) otraVez.findViewById(R.id.TS_tlLoginPass)).getEditText().getText().toString());
    }

    /** Offline login: with the data of the last login it enters without the server; without it, the error. */
    @Test
    public void entraSinConexionConLosDatosGuardados() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        entrar("ana", "clave1");
        // The request count is kept to prove the offline login sends nothing.
        int peticiones = ServidorPagos.peticiones().size();
        // From here on the app sees no active network.
        sinConexion();

        TS_LoginActivity login = abrir(TS_LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), TS_LoginActivity.class));
        // A user with no data kept from an earlier login gets the no-connection dialog.
        escribir(login, R.id.TS_tlLoginUsu, "luis");
        escribir(login, R.id.TS_tlLoginPass, "clave2");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));
        assertEquals(login.getString(R.string.TS_NoConexion2), mensajeDelDialogo(login));

        // The user from the earlier online login, with the same password, gets in.
        escribir(login, R.id.TS_tlLoginUsu, "ana");
        escribir(login, R.id.TS_tlLoginPass, "clave1");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));
        siguienteActividad(TS_MainActivity.class);
        // entradaExcepcional flags a login made without the server.
        assertTrue(TS_GlobalAplication.Companion.getEntradaExcepcional());
        assertEquals("ana", TS_GlobalAplication.Companion.getCredencialesLogin().getUsuario());
        // The request count is unchanged, so the offline login sent nothing.
        assertEquals(peticiones, ServidorPagos.peticiones().size());
    }

    /** With a connection but no reply from the server, the stored data also let the user in. */
    @Test
    public void entraConLosDatosGuardadosSiElServidorNoResponde() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        entrar("ana", "clave1");
        // The network stays up, but the fake server does not answer.
        ServidorPagos.caido(true);

        TS_LoginActivity login = abrir(TS_LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), TS_LoginActivity.class));
        escribir(login, R.id.TS_tlLoginUsu, "ana");
        escribir(login, R.id.TS_tlLoginPass, "clave1");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));
        siguienteActividad(TS_MainActivity.class);
        assertTrue(TS_GlobalAplication.Companion.getEntradaExcepcional());
        // Both flags must be set: exceptional entry and a server that did not answer.
        assertTrue(TS_GlobalAplication.Companion.getServidorSinResponder());
    }

    /**
     * Clears the shadowed active network info for the rest of the test.
     */
    static void sinConexion() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String mensajeDelDialogo(androidx.fragment.app.FragmentActivity actividad) {
        // The dialog is added asynchronously, so wait until any fragment exists; the first
        // fragment is then taken as the dialog.
        esperar(() -> !actividad.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment dialogo = (DialogFragment) actividad.getSupportFragmentManager().getFragments().get(0);
        // The message is read from the TS_txtDialogMensaje view inside the dialog.
        return ((TextView) dialogo.getView().findViewById(R.id.TS_txtDialogMensaje)).getText().toString();
    }
}
