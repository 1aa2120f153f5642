/*
 * Opens help from the main menu for a user without debug options and checks that the help WebView
 * loads the server's help page with JavaScript on.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TS_fragment_ayudaTest extends PruebaMenuPrincipal {

    /** Menu → help: the payments server's help page at the anchor of the module's language. */
    @Test
    public void laAyudaCargaLaPaginaDelServidor() {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 0), R.id.ts_action_help);
        WebView pagina = principal.findViewById(R.id.TS_wvAyuda);
        String url = shadowOf(pagina).getLastLoadedUrl();
        // The anchor must be "esp" and the query must hold a=1 and a numeric r, whose value is
        // left free.
        assertTrue(url, url.matches("https://pago\\.example/ayuda\\.html#esp\\?a=1&r=\\d+"));
        assertTrue(pagina.getSettings().getJavaScriptEnabled());
    }
}
