/*
 * Shows a crash screen built from the intent extras. It appends the crash to the "CrashData" list
 * in encrypted shared preferences, displays its title and date, and posts a hex-encoded log to a
 * remote endpoint through Volley. The outcome of that post is written into a label. If there are
 * no extras, nothing is stored, shown or sent. The restart button opens the splash screen and
 * closes this activity.
 */
package net.drateto.tecnosisasyncpay

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.concurrent.TimeUnit

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_CrashData
import net.drateto.tecnosisasyncpay.Objects.TS_Util

import org.apache.commons.codec.binary.Hex
import org.json.JSONObject

class TS_CrashActivity : AppCompatActivity() {
    private lateinit var lblError:TextView
    private lateinit var lblMandarLog:TextView
    private lateinit var btnReiniciar:Button
    private lateinit var lblFecha:TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_crash)
        BarUtils.AjustarStatusBar(this, this.getColor(R.color.TS_CTdarkgreen), findViewById(R.id.TS_Crash_txtEnvioLog))

        this.setTitle("Error")
        // This must run before the extras are read, because it assigns the lateinit labels that
        // the rest of onCreate writes to.
        InicializarVariables()

        val bundle = intent.extras
        if (bundle != null) {
            //obtener acceso a SharedPreferences
            val mainKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            // The preference file is encrypted with AES256-SIV for keys and AES256-GCM for values.
            // MasterKeys creates the master key on first use and reuses it after that.
            val sharedPreferences = EncryptedSharedPreferences.create(
                    "ShrPrefTcnss",
                    mainKey,
                    applicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            // getBoolean returns false when "Debug" is absent. In that case the date, log-status
            // and error labels are hidden, but the crash is still stored and the log is still
            // sent.
            var Debug = bundle.getBoolean("Debug");
            if (!Debug) {
                lblFecha.visibility = View.GONE
                lblMandarLog.visibility = View.GONE
                lblError.visibility =View.GONE
            }
            val titulo = bundle.getString("titulo", "")
            val error = bundle.getString("error", "")
            // If the extra is missing, the timestamp is 0, and that value is both stored and
            // formatted as the date.
            val fecha = bundle.getLong("fecha", 0)
            //Agregar Bandicoot a List de SharedPreferences
            var crashData = TS_CrashData(titulo,error, fecha)
            // The stored list is read in full, extended by one entry and written back. Every run
            // of onCreate with extras adds an entry, and nothing checks for repeated entries.
            TS_Util.putList(sharedPreferences, "CrashData", TS_Util.getList<TS_CrashData>(sharedPreferences,"CrashData") + listOf(crashData))

            try {
                lblError.setText("Error: " + titulo)
                lblFecha.setText("Fecha: "+TS_Util.MilisAFecha(fecha))

                //Enviando Log
                lblMandarLog.text = "Enviando Log..."
                val usr :String =""
                val txt = titulo + " -> " + error
                // Each UTF-8 byte becomes two lowercase hex characters. For example, "A" (0x41)
                // becomes "41", so txt doubles in length relative to its byte count.
                val hexData: CharArray = Hex.encodeHex(txt.toByteArray())

                val url = TS_Util.getUrlLog()
                val queue = TS_Util.ObtenerCola(applicationContext)
                // Volley runs the listeners on the main thread, which lets them update the label
                // directly. If the response is not valid JSON, the label reports the failure.
                val postRequest = object : StringRequest(
                        Request.Method.POST, url,
                        Response.Listener { response ->
                            // la respuesta debe ser un JSON valido
                            try {
                                var objJson = JSONObject(response.toString())

                                lblMandarLog.text= "Log enviado"
                            } catch (e: Exception) {
                                lblMandarLog.text= "log fallido: "+e.message
                            }

                        },
                        Response.ErrorListener { error ->
                            lblMandarLog.text= "log fallido: "+error.message
                        }
                ) {
                    // This overrides the default form-encoded content type so the server reads the
                    // body from getBody as JSON.
                    override fun getBodyContentType():
                            String {
                        return "application/json; charset=utf-8"
                    }
                    @Throws(AuthFailureError::class)
                    override fun getBody():
                            ByteArray {
                        // The body carries a fixed program tag "CrashApp", the empty usr value and
                        // the hex text, which getBody converts to a string.
                        var requestBody = JSONObject()
                        requestBody.put("prg", "CrashApp")
                        requestBody.put("usr", usr)
                        requestBody.put("txt", String(hexData))
                        return requestBody.toString().toByteArray(Charsets.UTF_8)
                    }
                }
                // 20 seconds converts to 20000 ms. With a retry count of 0 there is a single
                // attempt, so the backoff multiplier never takes effect.
                var timeoutCargaWs = TimeUnit.SECONDS.toMillis((20)).toInt()
                postRequest.retryPolicy = DefaultRetryPolicy(
                        timeoutCargaWs,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                // The request is sent asynchronously, so onCreate returns while the label still
                // reads "Enviando Log...".
                queue.add(postRequest)
            } catch (e: Exception) {
                // This catch handles only failures thrown while the request is being built or
                // queued. Network and server errors arrive through the ErrorListener instead.
                lblMandarLog.text = (e.message)
            }
        }

    }
    fun InicializarVariables() {
        lblError=findViewById(R.id.TS_Crash_lblTitulo)
        lblMandarLog=findViewById(R.id.TS_Crash_lblEnvioLog)
        lblFecha=findViewById(R.id.TS_Crash_lblFecha)
        btnReiniciar=findViewById(R.id.TS_Crash_btnReiniciar)
        // finish() removes the crash screen, so pressing back from the splash screen does not
        // return to it.
        btnReiniciar.setOnClickListener { startActivity(Intent(this, TS_SplashScreenActivity::class.java)); finish()  }
    }
}
