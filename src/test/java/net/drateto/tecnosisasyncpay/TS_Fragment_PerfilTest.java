/*
 * Tests the profile screen under the main activity's "my data" entry, backed by a fake server
 * seeded in each test with users, linked users and titles. Each test logs in and opens the profile
 * through abrirPerfil, which waits until the profile data has enabled the edit buttons. It then
 * checks the shown fields, the screens the buttons start, or the requests and server state an
 * action leaves behind. Dialogs are looked up by tag after idling the main looper, and requests
 * are compared as cla/ins pairs from a given index on.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.drateto.tecnosisasyncpay.perfil.TS_DatosAdicionales;
import net.drateto.tecnosisasyncpay.perfil.TS_DatosPersonalesActivity;
import net.drateto.tecnosisasyncpay.perfil.TS_Fragment_Perfil;
import net.drateto.tecnosisasyncpay.perfil.TS_LecturaDNIeActivity;
import net.drateto.tecnosisasyncpay.perfil.TS_UsuarioNuevo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_Fragment_PerfilTest extends PruebaModulo {

    /** Main menu "my data": the profile from usu/lee and the account's administrator from usu/lis, seen by a secondary user. */
    @Test
    public void muestraElPerfilYElAdministradorDeLaCuenta() {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("anagarcia", "clave123456", "Ana", "García");
        // The owner's title is seeded so the test can show it does not appear for the secondary
        // user.
        ana.titulos.add(new ServidorPagos.Titulo(1, "GEN", "Bono general"));
        // The linked user shares the owner's account and is the one logged in below, so the
        // profile is seen from the secondary side.
        ServidorPagos.Usuario luis = ServidorPagos.usuarioVinculado(ana, "luisperez", "clave123456", "Luis", "Pérez");
        luis.tel = "600111222";
        // The date is stored as yyyyMMdd and must show as 15/02/1990.
        luis.fnac = "19900215";
        luis.titulos.add(new ServidorPagos.Titulo(2, "JOV", "Bono joven"));
        // entrar returns the Intent that opens the main screen after the login.
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("luisperez", "clave123456"));
        abrirPerfil(principal);

        assertEquals("Pérez", texto(principal, R.id.TS_txtPApellidos));
        assertEquals("600111222", texto(principal, R.id.TS_txtPTelefono));
        assertEquals("15/02/1990", texto(principal, R.id.TS_txtPFechaNc));
        // The text is trimmed before comparing, so only the title name itself is checked.
        assertEquals("Bono joven", texto(principal, R.id.TS_txtPBonificaciones).trim());
        // A linked user's identifier is its code followed by " - Secundario".
        assertEquals(luis.codigo() + " - Secundario", texto(principal, R.id.TS_txtPIdentificador));
        LinearLayout usuarios = principal.findViewById(R.id.TS_LLUsuarios);
        // The users list fills after the profile, so wait until exactly one row exists.
        esperar(() -> usuarios.getChildCount() == 1);
        assertEquals("El Administrador de la Cuenta es:", texto(principal, R.id.TS_txtPerfilUsusariosT));
        View fila = usuarios.getChildAt(0);
        assertEquals("anagarcia", ((TextView) fila.findViewById(R.id.TS_txtlpUsu)).getText().toString());
        // The titles line is hidden in the administrator's row.
        assertEquals(View.GONE, fila.findViewById(R.id.TS_txtlpTitulos).getVisibility());
    }

    /** A user with its own data: change password, edit personal and contact data, and "verify with DNI" after confirming. */
    @Test
    public void abreLasPantallasDeEdicionYLaVerificacion() {
        ServidorPagos.nuevoUsuario("anagarcia", "clave123456", "Ana", "García");
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("anagarcia", "clave123456"));
        TS_Fragment_Perfil perfil = abrirPerfil(principal);
        // The TS_LLDNINO block shows for a user whose data source was not set to DNI on the
        // server.
        assertEquals(View.VISIBLE, principal.findViewById(R.id.TS_LLDNINO).getVisibility());

        pulsar(principal.findViewById(R.id.TS_txtbtnCambiarPass));
        // Each edit button must start its screen with the editar extra set to true.
        assertTrue(siguienteActividad(TS_UsuarioNuevo.class).getBooleanExtra("editar", false));
        pulsar(principal.findViewById(R.id.TS_ivBtnEditDatos));
        assertTrue(siguienteActividad(TS_DatosPersonalesActivity.class).getBooleanExtra("editar", false));
        pulsar(principal.findViewById(R.id.TS_ivBtnEditContacto));
        assertTrue(siguienteActividad(TS_DatosAdicionales.class).getBooleanExtra("editar", false));

        pulsar(principal.findViewById(R.id.TS_txtDNINO));
        // DNI verification asks for confirmation first; accepting starts the DNI reading screen
        // with editar set.
        pulsar(confirmacion(perfil).getView().findViewById(R.id.TS_btnDCaceptar));
        assertTrue(siguienteActividad(TS_LecturaDNIeActivity.class).getBooleanExtra("editar", false));
    }

    /** A verified user cannot edit its personal data; cancelling the verification asks twice, then usu/bid, the profile again and a new token. */
    @Test
    public void anulaLaVerificacionTrasDosConfirmaciones() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("anagarcia", "clave123456", "Ana", "García");
        // A source of DNI marks the user as verified; after the cancellation it must read MAN.
        ana.fuente = "DNI";
        ana.titulos.add(new ServidorPagos.Titulo(2, "JOV", "Bono joven"));
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("anagarcia", "clave123456"));
        TS_Fragment_Perfil perfil = abrirPerfil(principal);

        // Editing personal data is refused with a "DialSoloRincon" dialog in the profile's child
        // manager, and no activity starts.
        pulsar(principal.findViewById(R.id.TS_ivBtnEditDatos));
        assertNotNull(perfil.getChildFragmentManager().findFragmentByTag("DialSoloRincon"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Cancelling the verification shows a first confirmation, and accepting it shows a second
        // one with a warning in a WebView.
        pulsar(principal.findViewById(R.id.TS_txtDNISI));
        pulsar(confirmacion(perfil).getView().findViewById(R.id.TS_btnDCaceptar));
        Fragment segunda = confirmacion(perfil);
        assertTrue(shadowOf((WebView) segunda.getView().findViewById(R.id.TS_wvDCmensaje)).getLastLoadDataWithBaseURL().data
                .contains("Esta acción no puede deshacerse"));
        // The request count is taken before the final accept so that only the requests it causes
        // are checked.
        int antes = ServidorPagos.peticiones().size();
        pulsar(segunda.getView().findViewById(R.id.TS_btnDCaceptar));

        // Wait for the token request, then check that the cancel and a fresh profile read came
        // first, in that order.
        esperar(() -> peticionesDesde(antes).contains("tok/cre"));
        assertEquals(List.of("usu/bid", "usu/lee"), peticionesDesde(antes).subList(0, 2));
        assertEquals("MAN", ana.fuente);
        esperar(() -> principal.findViewById(R.id.TS_LLDNINO).getVisibility() == View.VISIBLE);
        // The reloaded profile shows the no-titles text although a title was seeded before the
        // cancellation.
        assertEquals("No dispone de titulos", texto(principal, R.id.TS_txtPBonificaciones));
    }

    /** The edit screens opened from the profile save with usu/act: contact data, personal data and the password. */
    @Test
    public void lasPantallasDeEdicionGuardanConUsuAct() {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("anagarcia", "clave123456", "Ana", "García");
        // Contact data is seeded so that only the phone is changed below.
        ana.email = "ana@correo.example";
        ana.tel = "600000000";
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("anagarcia", "clave123456"));
        abrirPerfil(principal);

        pulsar(principal.findViewById(R.id.TS_ivBtnEditContacto));
        TS_DatosAdicionales contacto = abrir(TS_DatosAdicionales.class, siguienteActividad(TS_DatosAdicionales.class));
        escribir(contacto, R.id.TS_tlNuevoTelefono, "611222333");
        pulsar(contacto.findViewById(R.id.TS_btnActualizar));
        // The edit screen finishes itself after saving, so waiting for that means the server
        // already holds the new phone.
        esperar(contacto::isFinishing);
        assertEquals("611222333", ana.tel);

        pulsar(principal.findViewById(R.id.TS_ivBtnEditDatos));
        TS_DatosPersonalesActivity personales = abrir(TS_DatosPersonalesActivity.class, siguienteActividad(TS_DatosPersonalesActivity.class));
        // The edit screen opens with the stored surname already filled in.
        assertEquals("García", ((com.google.android.material.textfield.TextInputLayout) personales.findViewById(R.id.TS_tlNuevoApe)).getEditText().getText().toString());
        escribir(personales, R.id.TS_tlNuevoNom, "Anabel");
        pulsar(personales.findViewById(R.id.TS_btnActualizar));
        esperar(personales::isFinishing);
        assertEquals("Anabel", ana.nom);
        // The in-memory current user is updated as well as the server record.
        assertEquals("Anabel", TS_GlobalAplication.Companion.getUsuarioActual().getNom());

        pulsar(principal.findViewById(R.id.TS_txtbtnCambiarPass));
        TS_UsuarioNuevo clave = abrir(TS_UsuarioNuevo.class, siguienteActividad(TS_UsuarioNuevo.class));
        escribir(clave, R.id.TS_tlNuevoPass, "otraclave1234");
        escribir(clave, R.id.TS_tlNuevoPass2, "otraclave1234");
        pulsar(clave.findViewById(R.id.TS_btnActualizar));
        // A password change ends at the login screen.
        siguienteActividad(TS_LoginActivity.class);
        assertEquals("otraclave1234", ana.clv);
    }

    /** Opens "my data" from the main menu and waits for the profile's reply (the edit buttons come on). */
    static TS_Fragment_Perfil abrirPerfil(TS_MainActivity principal) {
        shadowOf(principal).clickMenuItem(R.id.ts_action_mydata);
        // The menu click navigates through a fragment transaction, and idling the looper commits
        // it before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The profile is the primary navigation fragment of the host fragment in TS_flInicio.
        Fragment host = principal.getSupportFragmentManager().findFragmentById(R.id.TS_flInicio);
        TS_Fragment_Perfil perfil = (TS_Fragment_Perfil) host.getChildFragmentManager().getPrimaryNavigationFragment();
        // An enabled edit-contact button is taken as the sign that the profile data has arrived.
        esperar(() -> principal.findViewById(R.id.TS_ivBtnEditContacto).isEnabled());
        return perfil;
    }

    /**
     * Idles the main looper so a just-shown confirmation dialog is attached, then finds it by the
     * "ConfirmacionDialog" tag in the profile's parent fragment manager. It returns null if no
     * such dialog is shown.
     */
    private static Fragment confirmacion(TS_Fragment_Perfil perfil) {
        shadowOf(Looper.getMainLooper()).idle();
        return perfil.getParentFragmentManager().findFragmentByTag("ConfirmacionDialog");
    }

    /** cla/ins of the requests the server got from the n-th on. */
    private static List<String> peticionesDesde(int n) {
        List<String> nombres = new ArrayList<>();
        List<JSONObject> peticiones = ServidorPagos.peticiones();
        // optString returns "" for a missing key, so a request without cla or ins yields a partial
        // name instead of throwing; subList throws if n exceeds the count.
        for (JSONObject p : peticiones.subList(n, peticiones.size())) nombres.add(p.optString("cla") + "/" + p.optString("ins"));
        return nombres;
    }
}
