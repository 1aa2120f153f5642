/*
 * Checks the contact screen's WebView bridge: after a login the screen loads the incident URL. A
 * call on the JavaScript interface registered as "Android" then becomes an IncidenciasAPP log on
 * the fake server, whose user and text are asserted.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_ContactarActivityTest extends PruebaMenuPrincipal {

    /** The incident page (nothing starts this screen): what the page hands to Android.EnviarIncidencia reaches the log endpoint. */
    @Test
    public void laIncidenciaDeLaPaginaLlegaAlServidor() throws Exception {
        ServidorPagos.Usuario ana = usuario("ana", 0);
        entrar(ana.usu, ana.clv);
        TS_ContactarActivity contacto = abrir(TS_ContactarActivity.class, new Intent(RuntimeEnvironment.getApplication(), TS_ContactarActivity.class));
        WebView pagina = contacto.findViewById(R.id.TS_wvContacto);
        // The page loaded must be the incident URL built by the shared utility object.
        assertEquals(TS_Util.INSTANCE.urlIncidencia(), shadowOf(pagina).getLastLoadedUrl());

        ((TS_ContactarActivity.WebAppInterface) shadowOf(pagina).getJavascriptInterface("Android"))
                .EnviarIncidencia("Ana", "García", "12345678Z", "no puedo recargar", "que lo revisen");
        // The interface method is called straight from Java, as the page script would call it; the
        // log checked is the latest of type IncidenciasAPP.
        JSONObject log = ultimoLog("IncidenciasAPP");
        assertEquals("ana", log.getString("usr"));
        // The expected text is a ##### header with the user and its code, a newline, then the five
        // arguments labelled in order; the spaces before the commas are part of the format.
        assertEquals("#####ana|" + ana.codigo() + "#####\nNombre:Ana, Apellidos:García, DNI:12345678Z ,expone:no puedo recargar ,solicita:que lo revisen",
                texto(log));
    }
}
