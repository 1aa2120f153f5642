package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_WebViewActivityTest extends PruebaRecarga {

    @Test
    public void pagoConTarjetaMuestraElSaldoDelServidor() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        ServidorPagos.recargar(ana, 1000);
        entrar("ana", "clave1");
        JSONObject pago = iniciarPago(ana, 500);

        TS_WebViewActivity web = abrir(TS_WebViewActivity.class, pagina(pago, 500));
        WebView vista = web.findViewById(R.id.ts_wb);
        assertEquals(pago.getString("urlDePago"), shadowOf(vista).getLastLoadedUrl());

        // The card form of the page, then the page's call with the gateway's result.
        String resultado = enviar("https://pago.example/pasarela/pagar", "application/x-www-form-urlencoded",
                "id=" + pago.getString("numeroDocumentoADASURNET") + "&tarjeta=4548814479727229&caducidad=12/99&cvv=123");
        interfaz(vista).TransmitirJSON(llamada(resultado));

        TS_MensajeRecargaActivity mensaje = abrir(TS_MensajeRecargaActivity.class, siguienteActividad(TS_MensajeRecargaActivity.class));
        assertEquals("Recarga realizada con éxito", texto(mensaje, R.id.ts_txtMRInfo));
        assertEquals(1500, ana.cuenta.saldo);
        assertEquals(euros(1500), texto(mensaje, R.id.ts_txtMRsaldoAct));
        assertEquals(1500, TS_GlobalAplication.Companion.getEncryptedSharedPref()
                .getInt("saldo" + TS_GlobalAplication.Companion.getCredencialesLogin().getKey(), 0));
        pulsar(mensaje.findViewById(R.id.ts_btnMRfin));
        siguienteActividad(TS_MainActivity.class);

        // Back from the page stores the timing record of the top-up.
        web.getOnBackPressedDispatcher().onBackPressed();
        esperar(() -> ServidorPagos.logs().stream().anyMatch(l -> l.optString("prg").equals("RFR")));
        JSONObject registro = ServidorPagos.logs().stream().filter(l -> l.optString("prg").equals("RFR")).findFirst().get();
        String texto = new String(org.apache.commons.codec.binary.Hex.decodeHex(registro.getString("txt")), StandardCharsets.UTF_8);
        assertTrue(texto, texto.startsWith(pago.getString("numeroDocumento095") + "|v=1|m=pro|i=500|") && texto.contains("|B="));
        assertTrue(web.isFinishing());
    }

    @Test
    public void cadaLlamadaDeLaPaginaDaSuPantalla() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        entrar("ana", "clave1");
        JSONObject pago = iniciarPago(ana, 500);
        WebView vista = abrir(TS_WebViewActivity.class, pagina(pago, 500)).findViewById(R.id.ts_wb);
        FormJavascriptInterface android = interfaz(vista);

        TS_GlobalAplication.Companion.setSaldoUsuario(200);
        android.ResponderApp("OK");
        assertEquals(euros(700), texto(resultado(), R.id.ts_txtMRsaldoAct));
        android.efectuarPago("5");
        assertEquals(euros(1200), texto(resultado(), R.id.ts_txtMRsaldoAct));
        android.ResponderApp("KO");
        assertEquals("Cancelado por el usuario", texto(resultado(), R.id.ts_txtMRInfo));
        android.cancelarPago();
        assertEquals("Cancelado por el usuario", texto(resultado(), R.id.ts_txtMRInfo));

        String rechazo = enviar("https://pago.example/pasarela/pagar", "application/x-www-form-urlencoded",
                "id=" + pago.getString("numeroDocumentoADASURNET") + "&tarjeta=4548814479727228&caducidad=12/99&cvv=123");
        android.TransmitirJSON(llamada(rechazo));
        assertEquals("Tarjeta rechazada\n", texto(resultado(), R.id.ts_txtMRInfo));
        assertEquals(0, ana.cuenta.saldo);
    }

    /** What the wallet asks the gateway (iniciarPago) for the logged-in user. */
    private static JSONObject iniciarPago(ServidorPagos.Usuario usuario, int importe) throws Exception {
        return new JSONObject(enviar("https://pago.example/api/iniciarPago", "application/x-www-form-urlencoded",
                "importe=" + importe + "&usuario=" + usuario.usu + "&clv=" + usuario.clv + "&idSesion=" + ServidorPagos.sesionDe(usuario) + "&usuarioToken=" + ServidorPagos.sesionDe(usuario)));
    }

    /** The payment page's screen as the wallet opens it. */
    private static Intent pagina(JSONObject pago, int importe) throws Exception {
        long ahora = System.currentTimeMillis();
        return new Intent(RuntimeEnvironment.getApplication(), TS_WebViewActivity.class)
                .putExtra("url", pago.getString("urlDePago"))
                .putExtra("id", pago.getString("numeroDocumentoADASURNET"))
                .putExtra("095", pago.getString("numeroDocumento095"))
                .putExtra("909", pago.getString("numeroDocumento909"))
                .putExtra("sdo", importe)
                .putExtra("tipo", "pro")
                .putExtra("FechaInicio", ahora - 300)
                .putExtra("FechaFin", ahora);
    }

    private static FormJavascriptInterface interfaz(WebView vista) {
        return (FormJavascriptInterface) shadowOf(vista).getJavascriptInterface("Android");
    }

    /** The text that the gateway's result page passes to Android.TransmitirJSON. */
    private static String llamada(String pagina) throws Exception {
        Matcher m = Pattern.compile("Android\\.TransmitirJSON\\((\".*\")\\);").matcher(pagina);
        assertTrue(pagina, m.find());
        return new JSONArray("[" + m.group(1) + "]").getString(0);
    }

    /** An amount as the module shows it (in Spanish, the module's language here). */
    private static String euros(int centimos) {
        return String.format(new java.util.Locale("es"), "%.2f€", centimos / 100.0);
    }

    private static TS_MensajeRecargaActivity resultado() {
        return abrir(TS_MensajeRecargaActivity.class, siguienteActividad(TS_MensajeRecargaActivity.class));
    }
}
