/*
 * Bridges a web page's JavaScript to the app, and each annotated method ends by starting
 * TS_MensajeRecargaActivity with FLAG_ACTIVITY_CLEAR_TOP. Before that, a tag is appended to the
 * shared mensajeProcedimiento: R= for success or E= for failure, then the time since
 * fechaInicioPeticion, then a pipe. That string is sent as the mensaje extra. TransmitirJSON
 * forwards the page's JSON field by field, while the other entry points pass only a success flag
 * to TS_SalirVentana.
 */
package net.drateto.tecnosisasyncpay

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.Calendar

import net.drateto.tecnosisasyncpay.Objects.TS_Util

import org.json.JSONException
import org.json.JSONObject

class FormJavascriptInterface(private val context: Context) {

    @JavascriptInterface
    fun ResponderApp(resultado: String) {
        var res = false
        if (resultado == "OK") res = true
        TS_SalirVentana(res)
    }

    @JavascriptInterface
    fun TransmitirJSON(resultado: String) {
        try {
        // A malformed string, or any missing key read with getInt or getString, raises
        // JSONException and ends in TS_SalirVentana(false).
        val json = JSONObject(resultado)
        val intent = Intent(context, TS_MensajeRecargaActivity::class.java)
        val now = Calendar.getInstance()
        val fechaFinPeticion = now.timeInMillis

        // A status of 101 is treated as success and gets an R= tag, while any other status is
        // tagged E=.
        if (json.getInt("estado") == 101) {
            mensajeProcedimiento += "R=" + TS_Util.milisADecimasRedondeadas(fechaFinPeticion - fechaInicioPeticion) .toString() + "|"
        } else {
            mensajeProcedimiento += "E=" + TS_Util.milisADecimasRedondeadas(fechaFinPeticion - fechaInicioPeticion).toString() + "|"
        }

        intent.putExtra("key", numeroDocumetoAda)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("estado", json.getInt("estado"))
        intent.putExtra("numeroDocumentoADASURNET", json.getString("numeroDocumentoADASURNET"))
        intent.putExtra("095", json.getString("numeroDocumento095"))
        intent.putExtra("referenciaPagoTS", json.getString("referenciaPagoTS"))
        intent.putExtra("importe", json.getInt("importe"))
        intent.putExtra("errores", json.getString("errores"))
        intent.putExtra("fechaHoraTS", json.getString("fechaHoraTS"))
        intent.putExtra("nif", json.getString("nif"))
        intent.putExtra("ip", json.getString("ip"))
        intent.putExtra("infoSPMT_fec", json.getString("infoSPMT_fec"))
        intent.putExtra("infoSPMT_coderr", json.getString("infoSPMT_coderr"))
        intent.putExtra("infoSPMT_descerr", json.getString("infoSPMT_descerr"))
        intent.putExtra("infoSPMT_msj", json.getString("infoSPMT_msj"))
        // optInt yields 0 when the key is absent, so this is the only field the JSON may leave
        // out.
        intent.putExtra("infoSPMT_sdo", json.optInt("infoSPMT_sdo"))
        intent.putExtra("mensaje", mensajeProcedimiento)
        ContextCompat.startActivity(context, intent, null)
        } catch (e: JSONException) {
            TS_SalirVentana(false)
        }
    }

    /**
     * This method has no annotation, so the page cannot call it. It sends estado 101 even when res
     * is false, so the receiver must read the res extra to tell the outcomes apart, and importe
     * comes from the shared cantidad.
     */
    fun TS_SalirVentana(res: Boolean) {
        val now = Calendar.getInstance()
        val fechaFinPeticion = now.timeInMillis

        if (res) {
            mensajeProcedimiento += "R=" +
                    TS_Util.milisADecimasRedondeadas(fechaFinPeticion - fechaInicioPeticion) +
                    "|"
        } else {
            mensajeProcedimiento += "E=" + TS_Util.milisADecimasRedondeadas(fechaFinPeticion - fechaInicioPeticion).toString() + "|"
        }
        Toast.makeText(context, "Finalizando...", Toast.LENGTH_LONG).show()
        val intent = Intent(context, TS_MensajeRecargaActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("estado", 101)
        intent.putExtra("res", res)
        intent.putExtra("importe", cantidad)
        intent.putExtra("mensaje", mensajeProcedimiento)
        intent.putExtra("key", numeroDocumetoAda)
        ContextCompat.startActivity(context, intent, null)
    }

    @JavascriptInterface
    fun efectuarPago(importe: String) {
        TS_SalirVentana(true)
    }

    @JavascriptInterface
    fun cancelarPago() {
        TS_SalirVentana(false)
    }
}
