/*
 * Opens the gateway load test from an advanced debug user's options. It exercises the log window
 * toggle, the repeat-URL button before any URL exists, and the cancel call of the page's
 * JavaScript bridge.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTestActivityTest extends PruebaMenuPrincipal {

    /** Advanced debug options → the gateway load test: its log window opens and closes; no URL to repeat yet; the page's cancel reaches the result screen. */
    @Test
    public void laPruebaDeCargaSeAbreDesdeLasOpciones() {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 2), R.id.ts_action_opciones);
        pulsar(principal.findViewById(R.id.TS_opc_btnwbtest));
        WebViewTestActivity prueba = abrir(WebViewTestActivity.class, siguienteActividad(WebViewTestActivity.class));
        Button log = prueba.findViewById(R.id.TS_btnLog);

        pulsar(log);
        assertEquals(View.VISIBLE, prueba.findViewById(R.id.TS_ventanaLog).getVisibility());
        // While the log is open, the button offers to close it; a second press hides it again.
        assertEquals("Cerrar Log", log.getText().toString());
        pulsar(log);
        assertEquals(View.GONE, prueba.findViewById(R.id.TS_ventanaLog).getVisibility());

        pulsar(prueba.findViewById(R.id.TS_btnRepUrl));
        assertEquals("No hay aun url de ADA", ShadowToast.getTextOfLatestToast());

        WebView pagina = prueba.findViewById(R.id.TS_webviewTest);
        ((TestJavascriptInterface) shadowOf(pagina).getJavascriptInterface("Android")).cancelarPago();
        TS_MensajeRecargaActivity resultado = abrir(TS_MensajeRecargaActivity.class, siguienteActividad(TS_MensajeRecargaActivity.class));
        assertEquals("Cancelado por el usuario", texto(resultado, R.id.ts_txtMRInfo));
    }
}
