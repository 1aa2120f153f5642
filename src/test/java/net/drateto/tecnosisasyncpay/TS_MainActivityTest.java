/*
 * Checks the main screen after login. The test seeds the fake payment server with a user and two
 * messages, logs in and opens the main activity. It checks that the navigation host starts on the
 * home fragment and that the toolbar badge shows the pending count. It then drives each option
 * menu entry in turn, ending with logout, which must clear the stored credentials and record the
 * closed session.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.drateto.tecnosisasyncpay.Fragments.Ts_fragment_inicio;
import net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_MainActivityTest extends PruebaModulo {

    /** Home in the nav host; the menu: pending notifications badge, terms (read only), notifications, logout. */
    @Test
    public void inicioYMenuPrincipal() {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        // Both messages count as pending, which is why the badge must later read "2".
        ServidorPagos.nuevoMensaje(ana, "Aviso", "Texto");
        ServidorPagos.nuevoMensaje(ana, "Otro aviso", "Texto");
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar("ana", "clave1"));

        // The primary navigation fragment of the host's child manager is the fragment the
        // navigation host is showing now.
        Fragment actual = principal.getSupportFragmentManager().findFragmentById(R.id.TS_flInicio)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(actual instanceof Ts_fragment_inicio);
        assertEquals(R.id.TS_nvInicioFragment, principal.navController.getCurrentDestination().getId());

        // The badge view may not exist until the menu has been laid out, so the test waits for it
        // before reading it.
        esperar(() -> principal.getWindow().getDecorView().findViewById(R.id.ts_notif_badge) != null);
        TextView insignia = principal.getWindow().getDecorView().findViewById(R.id.ts_notif_badge);
        esperar(() -> "2".equals(insignia.getText().toString()) && insignia.getVisibility() == View.VISIBLE);

        // Calling onOptionsItemSelected with a RoboMenuItem runs the menu handler without
        // inflating or clicking a real menu.
        principal.onOptionsItemSelected(new RoboMenuItem(R.id.ts_action_condiciones));
        Intent aTerminos = siguienteActividad(TS_TerminosCondiciones.class);
        TS_TerminosCondiciones terminos = abrir(TS_TerminosCondiciones.class, aTerminos);
        // Terms opened from the menu are read only, so their accept button is hidden.
        assertEquals(View.GONE, terminos.findViewById(R.id.TS_btnTermAceptar).getVisibility());

        principal.onOptionsItemSelected(new RoboMenuItem(R.id.ts_action_notificaciones));
        siguienteActividad(TS_Notificaciones.class);

        // Logout must finish this screen, open login, drop the credentials, store "sesionCerrada"
        // and leave exceptional entry off.
        principal.onOptionsItemSelected(new RoboMenuItem(R.id.ts_action_endUser));
        siguienteActividad(TS_LoginActivity.class);
        assertTrue(principal.isFinishing());
        assertNull(TS_GlobalAplication.Companion.getCredencialesLogin());
        assertTrue(TS_GlobalAplication.Companion.getEncryptedSharedPref().getBoolean("sesionCerrada", false));
        assertFalse(TS_GlobalAplication.Companion.getEntradaExcepcional());
    }
}
