/*
 * Collects an error report from six checkboxes and a free-text field, and sends it to the server
 * when the send button is pressed. onCreate prepares the screen and then wires the button in
 * InicializarVariables. The click builds a text from the checked boxes' labels and the typed text,
 * prefixes it with the login user and current user id, hex-encodes it and posts it through
 * TS_Util.EnviarLogVolley. The success and failure callbacks each open TS_MensajesActivity with a
 * title and a message for the outcome.
 */
package net.drateto.tecnosisasyncpay.Leftovers

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import org.apache.commons.codec.binary.Hex
import org.json.JSONObject

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_MensajesActivity

class TS_FragmentReportarError : AppCompatActivity() {
    private lateinit var btnEnviar: Button
    private lateinit var chk1: CheckBox
    private lateinit var chk2: CheckBox
    private lateinit var chk3: CheckBox
    private lateinit var chk4: CheckBox
    private lateinit var chk5: CheckBox
    private lateinit var chk6: CheckBox
    private lateinit var txtOtros: TextView



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_fragment_reportar_error)
        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen),findViewById(R.id.TS_CLReportar))
        TS_Util.AgregarTxtViewErrorServidor(applicationContext,findViewById(R.id.TS_CLReportar))
        if(TS_GlobalAplication.servidorSinResponder)
        {
            TS_Util.MostrarErrorServidor()
        }

        title = getText(R.string.TS_ReportarError);

        // View lookups and the click listener must come after setContentView, because findViewById
        // needs the inflated layout.
        InicializarVariables()

    }

    fun InicializarVariables() {
        btnEnviar = findViewById(R.id.TS_btnREEnviar)
        chk1 = findViewById(R.id.TS_chkRE1)
        chk2 = findViewById(R.id.TS_chkRE2)
        chk3 = findViewById(R.id.TS_chkRE3)
        chk4 = findViewById(R.id.TS_chkRE4)
        chk5 = findViewById(R.id.TS_chkRE5)
        chk6 = findViewById(R.id.TS_chkRE6)
        txtOtros = findViewById(R.id.TS_txtREOtro)

        // Keeps a reference to the activity so the Volley callbacks below can reach its result
        // handlers.
        val e=this;
        btnEnviar.setOnClickListener {
            // The limit counts the trimmed text, so 1000 characters pass and 1001 show the limit
            // toast; surrounding spaces are not counted, but the untrimmed text is what gets
            // appended.
            if (txtOtros.text.toString().trim().length< 1001) {
                // Each checked box adds "-<label> | ", so boxes labelled A and C give "-A | -C |
                // ".
                var LogActual = ""
                if (chk1.isChecked) LogActual += "-" + chk1.text + " | "

                if (chk2.isChecked) LogActual += "-" + chk2.text + " | "

                if (chk3.isChecked) LogActual += "-" + chk3.text + " | "

                if (chk4.isChecked) LogActual += "-" + chk4.text + " | "

                if (chk5.isChecked) LogActual += "-" + chk5.text + " | "

                if (chk6.isChecked) LogActual += "-" + chk6.text + " | "

                // Blank or whitespace-only text adds nothing, so the report is empty only when no
                // box is checked and the field is blank.
                if (txtOtros.text.toString().trim() != "") LogActual += "\n-Más información/Otras Incidencias:\n" + txtOtros.text + " | "

                // An empty report sends nothing and shows a toast asking the user to pick an
                // option or describe the incident.
                if (LogActual != "") {
                    // The header is "#####<login>|<user id>#####\n"; a null credencialesLogin or
                    // usuarioActual becomes the text "null" through string concatenation.
                    val TextoaEnviar =
                        String(("#####" + TS_GlobalAplication.credencialesLogin?.usuario + "|" + TS_GlobalAplication.usuarioActual?.id + "#####\n" + LogActual).toByteArray(Charsets.UTF_8), Charsets.UTF_8)

                    // The usr field falls back to an empty string when there are no login
                    // credentials.
                    var usuario = ""
                    if (TS_GlobalAplication.credencialesLogin != null)
                        usuario = TS_GlobalAplication.credencialesLogin!!.usuario
                    // El texto de la incidencia se envía codificado en hexadecimal
                    val jsonTexto = String(Hex.encodeHex(TextoaEnviar.encodeToByteArray()))
                    // The txt value holds two hex digits per UTF-8 byte, e.g. "A" becomes "41", so
                    // it is twice as long as the byte count.
                    val jsonParametros = JSONObject()
                    jsonParametros.put("prg","IncidenciasAPP")
                    jsonParametros.put("usr",usuario)
                    jsonParametros.put("txt",jsonTexto)

                // Success and error results are routed through the saved activity reference to the
                // two handlers below.
                TS_Util.EnviarLogVolley(applicationContext, jsonParametros, {response ->  e.EnviarLogReporteObtenido(response) },{error-> e.EnviarLogReporteFallido(error)}, false)
            } else
                    Toast.makeText(
                        applicationContext,
                        "Seleccione alguna opción o escriba su incidencia.",
                        Toast.LENGTH_SHORT
                    ).show()
            } else Toast.makeText(
                applicationContext, "Se ha excedido el límite de 1000 caracteres", Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Parses the response as JSON and lets TS_Util.EsRespuestaOk decide the outcome; either way a
     * TS_MensajesActivity is started, with a thank-you message or with the server's coderr value.
     */
    fun EnviarLogReporteObtenido(response: String) {
        val respuesta= JSONObject(response.toString())
        if (TS_Util.EsRespuestaOk(respuesta)) {
            val myIntent = Intent(applicationContext, TS_MensajesActivity::class.java)
            myIntent.putExtra("titulo", "Mensaje")
            myIntent.putExtra(
                "mensaje",
                "Se ha enviado su incidencia correctamente. \nGracias por su colaboración"
            )
            startActivity(myIntent)
        }else {
            val myIntent = Intent(applicationContext, TS_MensajesActivity::class.java)
            myIntent.putExtra("titulo", "Error")
            // getInt throws a JSONException if the response has no integer coderr field.
            myIntent.putExtra("mensaje", "Error al enviar su incidencia: "+"\nCodError:" + respuesta.getInt("coderr"))
            startActivity(myIntent)
        }
    }

    /**
     * Handles transport failures: prints the stack trace and shows the exception message, or
     * nothing after the prefix when the message is null, under the title "Mensaje".
     */
    fun EnviarLogReporteFallido(error: Exception) {
        val myIntent = Intent(applicationContext, TS_MensajesActivity::class.java)
        myIntent.putExtra("titulo", "Mensaje")
        error.printStackTrace()
        myIntent.putExtra("mensaje", "Error al enviar su incidencia: " + "\n${error.message ?: ""}")
        startActivity(myIntent)
    }


}
