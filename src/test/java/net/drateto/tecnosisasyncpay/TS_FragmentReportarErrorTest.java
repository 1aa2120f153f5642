/*
 * Tests the report screen reached from the main menu: the ticked checkboxes and the free text are
 * joined into one incident text and sent as an IncidenciasAPP log, and the outcome is shown on the
 * messages screen. The second test covers empty input, which only shows a toast, and a server that
 * does not answer, whose error text must stay readable.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_FragmentReportarErrorTest extends PruebaMenuPrincipal {

    /** Menu → report: the ticked options and the text reach the log endpoint; the message says so. */
    @Test
    public void laIncidenciaLlegaAlServidor() throws Exception {
        ServidorPagos.Usuario ana = usuario("ana", 0);
        TS_MainActivity principal = abrirDesdeMenu(ana, R.id.ts_action_report);
        // Only options 1 and 3 are ticked, so option 2's label must not appear in the sent text.
        pulsar(principal.findViewById(R.id.TS_chkRE1));
        pulsar(principal.findViewById(R.id.TS_chkRE3));
        ((EditText) principal.findViewById(R.id.TS_txtREOtro)).setText("No carga el saldo");
        pulsar(principal.findViewById(R.id.TS_btnREEnviar));

        JSONObject log = ultimoLog("IncidenciasAPP");
        assertEquals("ana", log.getString("usr"));
        // Each ticked label is prefixed with "-" and followed by " | "; the free text comes after
        // its own heading line and gets the same trailing separator.
        assertEquals("#####ana|" + ana.codigo() + "#####\n-La aplicación se cierra sola | -El saldo no se actualiza | "
                + "\n-Más información/Otras Incidencias:\nNo carga el saldo | ", texto(log));
        Intent mensaje = siguienteActividad(TS_MensajesActivity.class);
        assertTrue(mensaje.getStringExtra("mensaje").startsWith("Se ha enviado su incidencia correctamente"));
    }

    /** Nothing ticked or written: nothing is sent; the server not answering: the error's message, not "kotlin.Unit". */
    @Test
    public void sinDatosNoEnviaYElFalloSeExplica() {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 0), R.id.ts_action_report);
        // With nothing ticked and no text, pressing Send only shows a toast asking for input.
        pulsar(principal.findViewById(R.id.TS_btnREEnviar));
        assertEquals("Seleccione alguna opción o escriba su incidencia.", ShadowToast.getTextOfLatestToast());

        // From here on the fake server does not answer.
        ServidorPagos.caido(true);
        pulsar(principal.findViewById(R.id.TS_chkRE2));
        pulsar(principal.findViewById(R.id.TS_btnREEnviar));
        String mensaje = siguienteActividad(TS_MensajesActivity.class).getStringExtra("mensaje");
        assertTrue(mensaje, mensaje.startsWith("Error al enviar su incidencia"));
        // The failure text must carry the error's message, not the string form of a Kotlin Unit
        // value.
        assertFalse(mensaje, mensaje.contains("kotlin.Unit"));
        // No log was stored while the server was down.
        assertTrue(ServidorPagos.logs().isEmpty());
    }
}
