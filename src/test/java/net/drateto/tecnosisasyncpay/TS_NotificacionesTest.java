/*
 * Tests the notifications screen against the fake payment server, which records every request it
 * gets. The first test checks paging: with 23 messages the screen asks for two pages of "nuevos"
 * and then "pend". It also checks that a tap reads one message, marks it read and lowers the
 * global count. The second test covers losing the connection and reopening the screen while the
 * server is down. The third covers the debug buttons. The helpers open the screen from the main
 * menu and read the list rows back from the adapter.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.drateto.tecnosisasyncpay.Objects.TS_Notificacion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_NotificacionesTest extends PruebaModulo {

    /**
     * Main menu → notifications: msj/nuevos in pages of 20, then msj/pend marks the unread; a tap
     * reads the message (msj/lee) into its dialog and marks it read (msj/leido): the badge goes down once.
     */
    @Test
    public void leeUnaNotificacionYLaMarcaLeida() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        // Twenty-one read messages push the list past one page of 20, so a second "nuevos" request
        // is needed.
        for (int i = 1; i <= 21; i++) ServidorPagos.nuevoMensaje(ana, "Aviso " + i, "<p>Texto " + i + "</p>").leido = true;
        ServidorPagos.Mensaje nuevo = ServidorPagos.nuevoMensaje(ana, "Cambio de horario", "<p>Línea 3: nuevo horario</p>");
        ServidorPagos.nuevoMensaje(ana, "Otro aviso", "<p>Sin leer</p>");
        TS_Notificaciones notificaciones = abrirDesdeElMenu(ana);
        // Only the two messages not marked read are counted.
        assertEquals(2, TS_GlobalAplication.Companion.getNumNotificaciones());

        List<String> pedidas = new ArrayList<>();
        for (JSONObject p : ServidorPagos.peticiones()) {
            // "numpend" is left out because the main screen also sends it, and how often is not
            // fixed.
            if (p.getString("cla").equals("msj") && !p.getString("ins").equals("numpend")) {
                // Each "nuevos" is tagged with whether ultidactu is above zero, which tells the
                // first page (false) from a following one (true).
                pedidas.add(p.getString("ins") + (p.getString("ins").equals("nuevos") ? " " + (p.getInt("ultidactu") > 0) : ""));
            }
        }
        assertEquals(List.of("nuevos false", "nuevos true", "pend"), pedidas);
        List<TS_Notificacion> lista = filas(notificaciones);
        // 21 + 2 = 23 rows.
        assertEquals(23, lista.size());
        TS_Notificacion primera = lista.get(0);
        // The first row has the id after "Cambio de horario", so the newest message, "Otro aviso",
        // is listed first and "Cambio de horario" is row 1.
        assertEquals(nuevo.id + 1, primera.getId());
        assertEquals(0, primera.getLeido());
        assertEquals(1, lista.get(22).getLeido());

        ListView lv = notificaciones.findViewById(R.id.TS_lvNotificaciones);
        // Row 1 is the "Cambio de horario" message, which is still unread.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        // The test waits until the server has marked the message read.
        esperar(() -> nuevo.leido);
        DialogFragment dialogo = (DialogFragment) notificaciones.getSupportFragmentManager().findFragmentByTag("DialNotificacion");
        assertEquals("Cambio de horario", ((TextView) dialogo.getView().findViewById(R.id.TS_txtDNtitulo)).getText().toString());
        // The row's own read flag updates after the dialog opens, so the test waits for it as
        // well.
        esperar(() -> filas(notificaciones).get(1).getLeido() == 1);
        // The global count drops by one, from 2 to 1.
        assertEquals(1, TS_GlobalAplication.Companion.getNumNotificaciones());
    }

    /** The connection lost on the screen: a message read before shows from the stored list; one never read asks for a connection. */
    @Test
    public void sinConexionMuestraElTextoGuardado() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        ServidorPagos.Mensaje leido = ServidorPagos.nuevoMensaje(ana, "Tarifas", "Nuevas tarifas en enero");
        // "Obras" is created last, so it is row 0, and "Tarifas" is row 1.
        ServidorPagos.nuevoMensaje(ana, "Obras", "Desvío de la línea 2");
        TS_Notificaciones notificaciones = abrirDesdeElMenu(ana);
        ListView lv = notificaciones.findViewById(R.id.TS_lvNotificaciones);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        // Reading "Tarifas" while online lets the screen store its text.
        esperar(() -> leido.leido);
        // This count is the baseline for checking that nothing is sent while offline.
        int peticiones = ServidorPagos.peticiones().size();

        TS_LoginActivityTest.sinConexion();
        // The connectivity broadcast tells the open screen that the network changed, and idling
        // the main looper delivers it.
        notificaciones.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertEquals("Nuevas tarifas en enero", ultimoMensaje(notificaciones));
        // "Obras" was never opened, so there is no stored text for it and the screen asks for a
        // connection.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals("Conectese a internet para obtener este mensaje", ultimoMensaje(notificaciones));
        // Neither tap while offline may reach the server.
        assertEquals(peticiones, ServidorPagos.peticiones().size());

        // Opened again while the server does not answer: the stored list
        ServidorPagos.caido(true);
        TS_Notificaciones otra = abrir(TS_Notificaciones.class, new Intent(RuntimeEnvironment.getApplication(), TS_Notificaciones.class));
        // A new instance must still list both messages from the stored list.
        esperar(() -> filas(otra).size() == 2);
    }

    /** Debug users mark every message read or unread (the list is redrawn) and clear the stored list. */
    @Test
    public void depuracionMarcaTodasYBorraLaCache() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        ana.perfil = 1;
        ServidorPagos.nuevoMensaje(ana, "Uno", "1");
        ServidorPagos.nuevoMensaje(ana, "Dos", "2").leido = true;
        entrar("ana", "clave1");
        String key = TS_GlobalAplication.Companion.getCredencialesLogin().getKey();
        // The debug flag is keyed by the login key, and commit writes it before the screen is
        // opened and reads it.
        TS_GlobalAplication.Companion.getEncryptedSharedPref().edit().putBoolean("debug" + key, true).commit();
        TS_Notificaciones notificaciones = abrir(TS_Notificaciones.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TS_Notificaciones.class));
        esperar(() -> filas(notificaciones).size() == 2);
        View vistas = notificaciones.findViewById(R.id.TS_btnNotificacionesVistas);
        assertEquals(View.VISIBLE, vistas.getVisibility());

        pulsar(vistas);
        // The test treats the button being enabled again as the end of the mark-all request.
        esperar(() -> vistas.isEnabled());
        for (ServidorPagos.Mensaje m : ana.mensajes) assertTrue(m.leido);
        for (TS_Notificacion n : filas(notificaciones)) assertEquals(1, n.getLeido());
        pulsar(notificaciones.findViewById(R.id.TS_btnNotificacionesNoVistas));
        esperar(() -> vistas.isEnabled());
        for (ServidorPagos.Mensaje m : ana.mensajes) assertFalse(m.leido);
        for (TS_Notificacion n : filas(notificaciones)) assertEquals(0, n.getLeido());

        // Clearing removes the stored "arrNot" list for this login key and closes the screen.
        pulsar(notificaciones.findViewById(R.id.TS_btnNotificacionesLimpiar));
        assertFalse(TS_GlobalAplication.Companion.getEncryShPrefNotificaciones().contains("arrNot" + key));
        assertTrue(notificaciones.isFinishing());
    }

    /** Logs in, opens the main screen and its "notifications" menu entry; waits for the list. */
    private static TS_Notificaciones abrirDesdeElMenu(ServidorPagos.Usuario usuario) {
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar(usuario.usu, usuario.clv));
        // The test waits for the main screen's pending-count request and for its result. A user
        // with no messages keeps a count of 0, so it only waits on that count when there are
        // messages.
        esperar(() -> ServidorPagos.peticiones().stream().anyMatch(p -> p.optString("ins").equals("numpend")));
        esperar(() -> TS_GlobalAplication.Companion.getNumNotificaciones() > 0 || usuario.mensajes.isEmpty());
        // This time the menu is clicked through the activity shadow, unlike calling the handler
        // directly.
        shadowOf(principal).clickMenuItem(R.id.ts_action_notificaciones);
        TS_Notificaciones notificaciones = abrir(TS_Notificaciones.class, siguienteActividad(TS_Notificaciones.class));
        // The test returns only after every message of the user is listed.
        esperar(() -> filas(notificaciones).size() == usuario.mensajes.size());
        return notificaciones;
    }

    private static String ultimoMensaje(TS_Notificaciones actividad) {
        // Idling the main looper lets the dialog fragment's pending transaction commit before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> dialogos = actividad.getSupportFragmentManager().getFragments();
        // The last fragment in the manager is taken as the dialog that was shown most recently.
        return ((TextView) dialogos.get(dialogos.size() - 1).getView().findViewById(R.id.TS_txtDialogMensaje)).getText().toString();
    }

    /** The rows the list shows (without its footer). */
    private static List<TS_Notificacion> filas(TS_Notificaciones actividad) {
        ListView lv = actividad.findViewById(R.id.TS_lvNotificaciones);
        List<TS_Notificacion> filas = new ArrayList<>();
        // Before the first load there is no adapter, so the result is an empty list and the
        // callers' waits keep polling.
        if (lv.getAdapter() == null) return filas;
        // Footer views are counted by the adapter, so they are subtracted to keep only message
        // rows.
        for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            filas.add((TS_Notificacion) lv.getAdapter().getItem(i));
        }
        return filas;
    }
}
