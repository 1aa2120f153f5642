/*
 * Drives the sign-up screens end to end under Robolectric, against the in-process fake payment
 * server whose stored users and recorded requests the assertions read back. Each step opens an
 * activity from the Intent the previous screen started, then fills fields and presses buttons.
 * Each test ends by checking the next started screen, a field error or dialog, or what the server
 * now holds. The private helpers read a TextInputLayout's text or error and operate the Material
 * date picker, and the dialog reader is borrowed from the login test. Assertions on request index
 * 0 and on a count of zero expect the server's request list to start empty in each test.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import net.drateto.tecnosisasyncpay.perfil.TS_BonificacionesActivity;
import net.drateto.tecnosisasyncpay.perfil.TS_DatosAdicionales;
import net.drateto.tecnosisasyncpay.perfil.TS_DatosPersonalesActivity;
import net.drateto.tecnosisasyncpay.perfil.TS_LecturaDNIeActivity;
import net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones;
import net.drateto.tecnosisasyncpay.perfil.TS_TipoCuentaActivity;
import net.drateto.tecnosisasyncpay.perfil.TS_UsuarioNuevo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidores.ServidorPagos;

/**
 * Runs on Robolectric so activities, views, the main looper and the date picker work on the JVM.
 * The open, press, type, wait and next-activity helpers used unqualified below are inherited from
 * PruebaModulo.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest extends PruebaModulo {

    /**
     * Login's "register" → terms → individual account → user and password (usu/val) → contact
     * (usu/val) → 30 or over → personal data with the date picker (cta/cre) → login with the new
     * user filled in and "registered" shown; the new user logs in.
     */
    @Test
    public void unUsuarioNuevoSeRegistraYEntra() throws Exception {
        // The "es" argument matters because every error text asserted in this class is compared in
        // Spanish.
        TS_LoginActivity login = abrir(TS_LoginActivity.class, abrirModulo("es"));
        pulsar(login.findViewById(R.id.TS_txtLoginNuevo));
        // The Intent that started the terms screen is kept because the terms result has to be
        // delivered back against that same Intent.
        Intent aTerminos = siguienteActividad(TS_TerminosCondiciones.class);
        TS_TerminosCondiciones terminos = abrir(TS_TerminosCondiciones.class, aTerminos);
        WebView pagina = terminos.findViewById(R.id.TS_wvTerm);
        // The terms page loads asynchronously, so wait until the WebView's last loaded URL is
        // exactly the server's conditions URL plus "#esp" before touching it.
        esperar(() -> (ServidorPagos.URL_CONDICIONES + "#esp").equals(shadowOf(pagina).getLastLoadedUrl()));
        // The scroll is required because the login test shows the accept button disabled until the
        // page has been scrolled.
        pagina.scrollTo(0, 10);
        pulsar(terminos.findViewById(R.id.TS_btnTermAceptar));
        // Robolectric does not route activity results on its own, so the terms result is handed to
        // the login screen by hand; only then does login go on to the account-type screen.
        shadowOf(login).receiveResult(aTerminos, shadowOf(terminos).getResultCode(), shadowOf(terminos).getResultIntent());

        TS_TipoCuentaActivity tipo = abrir(TS_TipoCuentaActivity.class, siguienteActividad(TS_TipoCuentaActivity.class));
        // This radio choice leads straight to the new-user screen, while the other choice, used in
        // the next test, asks for an existing account's credentials.
        pulsar(tipo.findViewById(R.id.TS_rbBonifMenos30));
        pulsar(tipo.findViewById(R.id.TS_btnSiguiente));
        TS_UsuarioNuevo usuario = abrir(TS_UsuarioNuevo.class, siguienteActividad(TS_UsuarioNuevo.class));
        // The 10-character user and the 11-character password clear the 8 and 10 minimums that
        // validacionesDelRegistro checks, and both password fields match.
        escribir(usuario, R.id.TS_tlNuevoUsu, "martalopez");
        escribir(usuario, R.id.TS_tlNuevoPass, "clave123456");
        escribir(usuario, R.id.TS_tlNuevoPass2, "clave123456");
        pulsar(usuario.findViewById(R.id.TS_btnSiguiente));
        TS_DatosAdicionales contacto = abrir(TS_DatosAdicionales.class, siguienteActividad(TS_DatosAdicionales.class));
        escribir(contacto, R.id.TS_tlNuevoEmail, "marta@correo.example");
        // Nine digits is exactly the minimum the phone field accepts.
        escribir(contacto, R.id.TS_tlNuevoTelefono, "622333444");
        pulsar(contacto.findViewById(R.id.TS_btnSiguiente));
        TS_BonificacionesActivity bonificaciones = abrir(TS_BonificacionesActivity.class, siguienteActividad(TS_BonificacionesActivity.class));
        // Pressed without changing anything; the bonus screen's default choice continues to
        // personal data.
        pulsar(bonificaciones.findViewById(R.id.TS_btnSiguiente));
        TS_DatosPersonalesActivity personales = abrir(TS_DatosPersonalesActivity.class, siguienteActividad(TS_DatosPersonalesActivity.class));
        escribir(personales, R.id.TS_tlNuevoNom, "Marta");
        escribir(personales, R.id.TS_tlNuevoApe, "López");
        ((AutoCompleteTextView) personales.findViewById(R.id.TS_spSexo)).setText("Femenino", false);
        // The birth date is taken from the picker rather than typed: the shown 02/01/2000
        // (day/month/year) reaches the server as 20000102.
        elegirLaFechaPropuesta(personales);
        assertEquals("02/01/2000", campo(personales, R.id.TS_tlFechaNac));
        pulsar(personales.findViewById(R.id.TS_btnSiguiente));

        // The login Intent is kept and opened only after the server state has been checked.
        Intent aLogin = siguienteActividad(TS_LoginActivity.class);
        ServidorPagos.Usuario marta = ServidorPagos.usuario("martalopez");
        assertEquals("clave123456", marta.clv);
        // One joined string makes a single failure show every field at once; the trailing 1 is the
        // adm value of a user who created its own account, versus 0 for a user added to an
        // existing account in the next test.
        assertEquals("marta@correo.example 622333444 F 20000102 1",
                marta.email + " " + marta.tel + " " + marta.sexo + " " + marta.fnac + " " + marta.adm);
        TS_LoginActivity entrada = abrir(TS_LoginActivity.class, aLogin);
        assertEquals("martalopez", campo(entrada, R.id.TS_tlLoginUsu));
        // The reopened login screen confirms the registration in a dialog whose message starts
        // with the registered-user text.
        assertTrue(TS_LoginActivityTest.mensajeDelDialogo(entrada).startsWith(entrada.getString(R.string.TS_UsuarioRegistrado)));
        pulsar(entrada.findViewById(R.id.TS_btnInicioSesion));
        // A freshly registered user's first login opens the terms screen rather than the main
        // screen.
        siguienteActividad(TS_TerminosCondiciones.class);
        // A non-zero session id on the fake server shows the login itself succeeded before the
        // terms step.
        assertNotEquals(0, ServidorPagos.sesionDe(marta));
    }

    /** Joining an existing account: its login (app/log obj=nuevousu); under 30 goes to the DNI reading screen; usu/cre adds a secondary user. */
    @Test
    public void unUsuarioSeAgregaAUnaCuentaExistente() throws Exception {
        // The account's owner is seeded directly in the fake server, with no UI involved.
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("anagarcia", "clave123456", "Ana", "García");
        abrirModulo("es");
        // The flow starts at the account-type screen with a bare Intent, skipping login and terms.
        TS_TipoCuentaActivity tipo = abrir(TS_TipoCuentaActivity.class, new Intent(RuntimeEnvironment.getApplication(), TS_TipoCuentaActivity.class));
        // The existing-account choice asks for that account's user and password, typed next.
        pulsar(tipo.findViewById(R.id.TS_rbBonifMas30));
        escribir(tipo, R.id.TS_tlNuevoUsu, "anagarcia");
        escribir(tipo, R.id.TS_tlNuevoPass, "clave123456");
        pulsar(tipo.findViewById(R.id.TS_btnSiguiente));
        Intent aUsuario = siguienteActividad(TS_UsuarioNuevo.class);
        // The first recorded request carries obj "nuevousu", so the owner's credentials were sent
        // as part of adding a user.
        assertEquals("nuevousu", ServidorPagos.peticiones().get(0).getString("obj"));
        // The owner's session id is passed on to the new-user screen as the PadreSes extra.
        assertEquals(ServidorPagos.sesionDe(ana), aUsuario.getIntExtra("PadreSes", 0));

        // The user and contact screens are skipped by putting their values as extras on a copy of
        // that Intent. The copy keeps PadreSes.
        Intent datos = new Intent(aUsuario).putExtra("nuevo", true).putExtra("Usuario", "luisperez").putExtra("Pass", "clave654321")
                .putExtra("telefono", "633444555").putExtra("email", "luis@correo.example");
        // setClass changes and returns the same Intent, so the bonus screen and later the
        // personal-data screen see identical extras.
        TS_BonificacionesActivity bonificaciones = abrir(TS_BonificacionesActivity.class, datos.setClass(tipo, TS_BonificacionesActivity.class));
        pulsar(bonificaciones.findViewById(R.id.TS_rbBonifMenos30));
        pulsar(bonificaciones.findViewById(R.id.TS_btnSiguiente));
        // This choice goes to the DNI reading screen instead of personal data and hands the new
        // user name on.
        assertEquals("luisperez", siguienteActividad(TS_LecturaDNIeActivity.class).getStringExtra("Usuario"));

        // The personal-data screen is opened directly with the same extras to finish the
        // registration without the DNI reading.
        TS_DatosPersonalesActivity personales = abrir(TS_DatosPersonalesActivity.class, datos.setClass(tipo, TS_DatosPersonalesActivity.class));
        escribir(personales, R.id.TS_tlNuevoNom, "Luis");
        escribir(personales, R.id.TS_tlNuevoApe, "Pérez");
        // No birth date or sex is set here, yet the step completes and starts login.
        pulsar(personales.findViewById(R.id.TS_btnSiguiente));
        siguienteActividad(TS_LoginActivity.class);
        ServidorPagos.Usuario luis = ServidorPagos.usuario("luisperez");
        // The new user shares the owner's account number and has adm 0, unlike the 1 of a
        // self-created account in the first test.
        assertEquals(ana.cuenta, luis.cuenta);
        assertEquals(0, luis.adm);
    }

    /** The form checks stop a step before the server: user 8+, password 10+, both passwords equal, email and phone, name and surname. */
    @Test
    public void validacionesDelRegistro() {
        abrirModulo("es");
        // The screen is opened without the earlier steps; the "Nuevo" extra is the only context
        // given.
        Intent nuevo = new Intent(RuntimeEnvironment.getApplication(), TS_UsuarioNuevo.class).putExtra("Nuevo", true);
        TS_UsuarioNuevo usuario = abrir(TS_UsuarioNuevo.class, nuevo);
        // Five characters is under the minimum of 8; this error is set on the field itself, not
        // shown in a dialog.
        escribir(usuario, R.id.TS_tlNuevoUsu, "marta");
        pulsar(usuario.findViewById(R.id.TS_btnSiguiente));
        assertEquals("El campo \"Usuario\" debe ser mayor o igual a 8 Caracteres", error(usuario, R.id.TS_tlNuevoUsu));
        escribir(usuario, R.id.TS_tlNuevoUsu, "martalopez");
        // Five characters is under the password minimum of 10.
        escribir(usuario, R.id.TS_tlNuevoPass, "clave");
        pulsar(usuario.findViewById(R.id.TS_btnSiguiente));
        assertEquals("El campo \"Contraseña\" debe ser mayor o igual a 10 Caracteres", error(usuario, R.id.TS_tlNuevoPass));
        escribir(usuario, R.id.TS_tlNuevoPass, "clave123456");
        // These passwords differ only in the last digit, so both length checks pass and the
        // mismatch is reported in a dialog instead of a field error.
        escribir(usuario, R.id.TS_tlNuevoPass2, "clave123457");
        pulsar(usuario.findViewById(R.id.TS_btnSiguiente));
        assertEquals("Las contraseñas no coinciden", TS_LoginActivityTest.mensajeDelDialogo(usuario));

        TS_TipoCuentaActivity tipo = abrir(TS_TipoCuentaActivity.class, new Intent(usuario, TS_TipoCuentaActivity.class));
        // Pressing Next with no radio choice must not reach the server either, as the request
        // count at the end confirms.
        pulsar(tipo.findViewById(R.id.TS_btnSiguiente));
        pulsar(tipo.findViewById(R.id.TS_rbBonifMas30));
        // Three characters; the existing-account login enforces the same 8-character minimum.
        escribir(tipo, R.id.TS_tlNuevoUsu, "ana");
        pulsar(tipo.findViewById(R.id.TS_btnSiguiente));
        assertEquals("El campo \"Usuario\" debe ser mayor o igual a 8 Caracteres", error(tipo, R.id.TS_tlNuevoUsu));

        TS_DatosAdicionales contacto = abrir(TS_DatosAdicionales.class, new Intent(usuario, TS_DatosAdicionales.class).putExtra("nuevo", true));
        // Eight digits is one under the minimum of 9, and the email is left empty, so one press
        // must produce both errors.
        escribir(contacto, R.id.TS_tlNuevoTelefono, "62233344");
        pulsar(contacto.findViewById(R.id.TS_btnSiguiente));
        assertEquals("El campo \"Email\" es obligatorio", error(contacto, R.id.TS_tlNuevoEmail));
        assertEquals("El campo \"Teléfono Móvil\" debe ser mayor o igual a 9 Caracteres", error(contacto, R.id.TS_tlNuevoTelefono));

        TS_DatosPersonalesActivity personales = abrir(TS_DatosPersonalesActivity.class, new Intent(usuario, TS_DatosPersonalesActivity.class).putExtra("nuevo", true));
        // The surname is left empty.
        escribir(personales, R.id.TS_tlNuevoNom, "Marta");
        pulsar(personales.findViewById(R.id.TS_btnSiguiente));
        assertEquals("El campo \"Apellidos\" es obligatorio", error(personales, R.id.TS_tlNuevoApe));
        // Zero recorded requests across all four screens shows every check above stopped before
        // any server call.
        assertEquals(0, ServidorPagos.peticiones().size());
    }

    /** A field that the server rejects is named in the error ("cpoerr"): here a user name taken meanwhile. */
    @Test
    public void elErrorDelServidorNombraElCampo() {
        // The user name is taken on the server before the form is sent.
        ServidorPagos.nuevoUsuario("martalopez", "clave123456", "Marta", "López");
        abrirModulo("es");
        // All values from the earlier steps arrive as extras, so only name and surname are typed.
        Intent datos = new Intent(RuntimeEnvironment.getApplication(), TS_DatosPersonalesActivity.class).putExtra("nuevo", true)
                .putExtra("Usuario", "martalopez").putExtra("Pass", "clave123456")
                .putExtra("telefono", "622333444").putExtra("email", "marta@correo.example");
        TS_DatosPersonalesActivity personales = abrir(TS_DatosPersonalesActivity.class, datos);
        escribir(personales, R.id.TS_tlNuevoNom, "Marta");
        escribir(personales, R.id.TS_tlNuevoApe, "Ruiz");
        pulsar(personales.findViewById(R.id.TS_btnSiguiente));
        // The server's message gets " Campo:" and the rejected field's key appended, here usu.
        assertEquals("El usuario ya existe Campo:usu", TS_LoginActivityTest.mensajeDelDialogo(personales));
        // The stored user keeps its original surname, so the rejected request changed nothing.
        assertEquals("Marta López", ServidorPagos.usuario("martalopez").nom + " " + ServidorPagos.usuario("martalopez").ape);
    }

    /**
     * Returns the text of the EditText inside a TextInputLayout. It throws if the id is not a
     * TextInputLayout or the layout has no EditText.
     */
    private static String campo(Activity actividad, int id) {
        return ((TextInputLayout) actividad.findViewById(id)).getEditText().getText().toString();
    }

    /**
     * Returns the layout's error as a String, or null when none is set, so assertEquals can
     * compare it directly with the expected message.
     */
    private static String error(Activity actividad, int id) {
        CharSequence error = ((TextInputLayout) actividad.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Touches the birth date field: the picker opens on its proposed date, which is accepted. */
    private static void elegirLaFechaPropuesta(TS_DatosPersonalesActivity personales) {
        TextInputLayout fecha = personales.findViewById(R.id.TS_tlFechaNac);
        // A down then an up event at (1,1) sharing one timestamp form a tap on the field's
        // EditText.
        long t = SystemClock.uptimeMillis();
        fecha.getEditText().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        fecha.getEditText().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // The picker is shown through work queued on the main looper; idling it runs that work
        // before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by the tag it was shown with; a null here means the tap did not open
        // it.
        DialogFragment selector = (DialogFragment) personales.getSupportFragmentManager().findFragmentByTag("Material_Date_Picker");
        // Pressing the picker's own confirm button accepts the date it opened on.
        pulsar(selector.getView().findViewById(com.google.android.material.R.id.confirm_button));
    }
}
