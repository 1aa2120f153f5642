package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTestActivityTest extends PruebaMenuPrincipal {

    /** Advanced debug options → the gateway load test: its log window opens and closes; no URL to repeat yet. */
    @Test
    public void laPruebaDeCargaSeAbreDesdeLasOpciones() {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 2), R.id.ts_action_opciones);
        pulsar(principal.findViewById(R.id.TS_opc_btnwbtest));
        WebViewTestActivity prueba = abrir(WebViewTestActivity.class, siguienteActividad(WebViewTestActivity.class));
        Button log = prueba.findViewById(R.id.TS_btnLog);

        pulsar(log);
        assertEquals(View.VISIBLE, prueba.findViewById(R.id.TS_ventanaLog).getVisibility());
        assertEquals("Cerrar Log", log.getText().toString());
        pulsar(log);
        assertEquals(View.GONE, prueba.findViewById(R.id.TS_ventanaLog).getVisibility());

        pulsar(prueba.findViewById(R.id.TS_btnRepUrl));
        assertEquals("No hay aun url de ADA", ShadowToast.getTextOfLatestToast());
    }
}
