/*
 * Turns page-script calls into a launch of TS_MensajeRecargaActivity with FLAG_ACTIVITY_CLEAR_TOP,
 * carrying the payment outcome as extras. A WebView exposes to page scripts only the methods
 * marked @JavascriptInterface, and only once this object is registered. Three of those methods
 * reduce to TS_SalirVentana with a success flag, while TransmitirJSON forwards each field of a
 * JSON result.
 */
package net.drateto.tecnosisasyncpay

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.content.ContextCompat

import org.json.JSONException
import org.json.JSONObject

class TestJavascriptInterface(private val context: Context) {

    /**
     * Not exposed to scripts. Sends estado 101, the result flag and the package-level cantidad set
     * by TS_WebViewActivity as importe.
     */
    fun TS_SalirVentana(exito: Boolean) {
        Toast.makeText(context, "Finalizando...", Toast.LENGTH_LONG).show()

        val intent = Intent(context, TS_MensajeRecargaActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("estado", 101)
        intent.putExtra("res", exito)
        intent.putExtra("importe", cantidad)
        ContextCompat.startActivity(context, intent, null)

    }
    @JavascriptInterface
    fun efectuarPago(importe : String){
        TS_SalirVentana(true)
    }

    @JavascriptInterface
    fun cancelarPago() {
        TS_SalirVentana(false)
    }

    @JavascriptInterface
    fun ResponderApp(resultado: String){
        // Only the exact string "OK" counts as success, so "ok" or " OK" are reported as failure.
        TS_SalirVentana(resultado == "OK")
    }

    @JavascriptInterface
    fun TransmitirJSON(resultado: String){
        // Malformed text fails in the JSONObject constructor, and getInt or getString throw for a
        // missing field, so either case falls back to TS_SalirVentana(false). Only infoSPMT_sdo is
        // optional and defaults to 0.
        try {
        val jresultado = JSONObject(resultado)
        val intent = Intent(context, TS_MensajeRecargaActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("estado", jresultado.getInt("estado"))
        intent.putExtra("numeroDocumentoADASURNET", jresultado.getString("numeroDocumentoADASURNET"))
        intent.putExtra("referenciaPagoTS", jresultado.getString("referenciaPagoTS"))
        intent.putExtra("importe", jresultado.getInt("importe"))
        intent.putExtra("errores", jresultado.getString("errores"))

        intent.putExtra("fechaHoraTS", jresultado.getString("fechaHoraTS"))
        intent.putExtra("nif", jresultado.getString("nif"))
        intent.putExtra("ip", jresultado.getString("ip"))

        intent.putExtra("infoSPMT_fec", jresultado.getString("infoSPMT_fec"))
        intent.putExtra("infoSPMT_coderr", jresultado.getString("infoSPMT_coderr"))
        intent.putExtra("infoSPMT_descerr", jresultado.getString("infoSPMT_descerr"))
        intent.putExtra("infoSPMT_msj", jresultado.getString("infoSPMT_msj"))
        intent.putExtra("infoSPMT_sdo", jresultado.optInt("infoSPMT_sdo", 0))

        ContextCompat.startActivity(context, intent, null)
        } catch (e: JSONException) {
            TS_SalirVentana(false)
        }
    }

}
