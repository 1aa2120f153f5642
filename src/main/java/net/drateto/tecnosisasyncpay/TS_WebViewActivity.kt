/*
 * Hosts a WebView that loads a payment URL passed in the Intent, hides a splash once certain pages
 * finish loading, and keeps a timing log of each step. Package-level variables hold the request
 * start time, amount, document number and a pipe-separated procedure message. That message grows
 * as pages finish and when back is pressed, and these variables are also read outside this class.
 * AgregarPasosLog renders each log entry on screen and saves the accumulated text to encrypted
 * preferences. EnviarLogAda posts that text to the log server when the per-user debug flag is on.
 * Pressing back appends a final marker and stores the procedure message through
 * TS_Util.AlmacenarLogDB before the activity closes.
 */
package net.drateto.tecnosisasyncpay

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.Login
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.Objects.TS_Util.milisADecimasRedondeadas
import net.drateto.tecnosisasyncpay.Objects.TS_Util.MilisAFecha
import org.apache.commons.codec.binary.Hex
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Top-level so other classes in the package can read them; TestJavascriptInterface reads cantidad,
 * for example. onCreate reassigns all five each time this activity is created.
 */
var id: String = ""
var cantidad: Int = 0
/**
 * Built as key=value pairs, each ending in "|", e.g. "v=1|m=..|i=500|p=..|I=..|G=..|", followed
 * later by C, F, S or B entries; BackPressed strips the final "|" before storing.
 */
var mensajeProcedimiento : String = ""
var fechaInicioPeticion : Long = 0
var numeroDocumetoAda : String = ""

class TS_WebViewActivity : AppCompatActivity() {

    //region Elemntos Layout
    private lateinit var webView: WebView
    private lateinit var prgs: ProgressBar
    private var url: String = ""
    private var viewSplash: View? = null
    private lateinit var btnCancelar: Button
    private lateinit var btnRecargar: Button
    private lateinit var btnRecargar0: Button
    private lateinit var layoutWebview: RelativeLayout
    private lateinit var layoutNoInternet: RelativeLayout
    private lateinit var layoutSplash: ConstraintLayout
    private lateinit var txtMensajeError: TextView
    private lateinit var cardviewlog: CardView
    private lateinit var btnCopiar: Button
    private lateinit var btnEnviar: Button
    private lateinit var btnLog: Button
    private lateinit var btnCerrarLog: Button
    private lateinit var scrollLog: ScrollView
    private lateinit var layoutLog: LinearLayout
    private var tipo: String = ""
    //endregion

    var listaLog: String = ""
    var htmlFile: String = "";
    internal var mLoaded: Boolean = false

    /**
     * Running total in ms of the server request plus every WebView load segment, while timemilis
     * marks the start of the segment currently being timed.
     */
    var totalMilis: Long = 0
    var timemilis: Long = 0


    //region OnCreate
    @SuppressLint("MissingInflatedId", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_web_view)
        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen), findViewById(R.id.main))
        title = getString(R.string.TS_Conectando)

        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Leer extra de inicio del serivcio
        fechaInicioPeticion = 0
        numeroDocumetoAda = ""
        // The "url" and "tipo" extras are dereferenced with !!, so starting this activity without
        // them throws.
        url = intent.getStringExtra("url")!!
        id = intent.getStringExtra("id").toString()
        // A missing extra becomes the text "null" through toString rather than a null value.
        numeroDocumetoAda = intent.getStringExtra("095").toString()
        cantidad = intent.getIntExtra("sdo", 0)
        // Wrapped in parentheses because quitarSplash appends it to the title for debug users.
        tipo = " (" + intent.getStringExtra("tipo")!! + ")"

        // Enlazar variables a layout
        prgs = findViewById(R.id.TS_pgbWV)
        webView = findViewById(R.id.ts_wb)
        layoutWebview = findViewById(R.id.layout_webview)
        layoutNoInternet = findViewById(R.id.layout_no_internet)
        layoutSplash = findViewById(R.id.layout_splash)
        txtMensajeError = findViewById(R.id.ts_txtWebviewMensajeError)
        btnCancelar = findViewById(R.id.TS_btnWVVolver)
        btnRecargar = findViewById(R.id.TS_btnWVrecargar)
        btnRecargar0 = findViewById(R.id.TS_btnWVrecargar2)
        btnCopiar = findViewById(R.id.TS_btnCopiar)
        btnEnviar = findViewById(R.id.TS_btnEnviar)
        cardviewlog = findViewById(R.id.tS_cvCRLog)
        scrollLog = findViewById(R.id.TS_svCRLog)
        layoutLog = findViewById(R.id.TS_llCRLog)
        btnLog = findViewById(R.id.TS_btnWVlog)
        btnCerrarLog = findViewById(R.id.TS_btnCRLogLimpiar)

        // Opciones web view
        webView.getSettings().setJavaScriptEnabled(true);
        webView.settings.domStorageEnabled = true;
        // Page scripts can reach the registered object under the global name Android.
        webView.addJavascriptInterface(FormJavascriptInterface(this), "Android")

        //region Configurar Botones
        btnCancelar.setOnClickListener {
            finish()
        }
        btnRecargar.setOnClickListener {
            // A reload closes the current timing segment: the time since timemilis is added to the
            // total, then a new segment starts; a total of 1300 plus 4000 ms since the last mark
            // gives 5300.
            var dif: Long = Calendar.getInstance().timeInMillis - timemilis
            totalMilis += dif
            timemilis = Calendar.getInstance().timeInMillis //para empezar a contar la descarga
            AgregarPasosLog("<b>Reiniciando...</b><br><b>Anterior detenida a los " + dif + "ms->" + totalMilis + "ms" + "<br>", "")
            webView.loadUrl(url)
        }
        btnRecargar0.setOnClickListener {
            var dif: Long = Calendar.getInstance().timeInMillis - timemilis
            totalMilis += dif
            timemilis = Calendar.getInstance().timeInMillis //para empezar a contar la descarga
            AgregarPasosLog("<b>Reiniciando 0...</b><br><b>Anterior detenida a los " + dif + "ms->" + totalMilis + "ms" + "<br>", "")
            // Same as btnRecargar, except that the running total restarts at zero after logging,
            // so the new load is timed on its own.
            totalMilis = 0
            webView.loadUrl(url)
        }
        btnCopiar.setOnClickListener {
            // Copies the stored log, which AgregarPasosLog overwrites with the full listaLog on
            // every entry.
            val textoCopiado = TS_GlobalAplication.encryShPrefLog.getString("logADA", "")
            TS_Util.copiarPortapapeles(textoCopiado!!, "Log copiado a portapapeles", applicationContext)
        }
        btnEnviar.setOnClickListener {
        }

        // Mostrar u ocultar botones
        if (TS_GlobalAplication.encryptedSharedPref.getBoolean("debADA" + (TS_GlobalAplication.credencialesLogin!!.key), false)) {
            cardviewlog.visibility = View.VISIBLE
            btnRecargar.visibility = View.VISIBLE
        }
        btnCerrarLog.setOnClickListener {
            cardviewlog.visibility = View.GONE
            btnLog.visibility = View.VISIBLE
        }
        // Reopens the log card that btnCerrarLog hides, and swaps the button out while the card is
        // visible.
        btnLog.setOnClickListener {
            cardviewlog.visibility = View.VISIBLE
            btnLog.setVisibility(View.GONE)
        }
        //endregion

        //region Cargar Url
        // Obtener clave de inicio de sesion Cifrada
        val loginString = TS_GlobalAplication.encryptedSharedPref.getString("login", "")
        val clave = Gson().fromJson(loginString, Login::class.java).key

        fechaInicioPeticion = intent.getLongExtra("FechaInicio", 0)
        val FechaFin = intent.getLongExtra("FechaFin", 0)
        // The procedure message starts with version, recharge type, amount and the "909" extra. It
        // then adds I= (the start time formatted by MilisAFecha) and G= (server time converted by
        // milisADecimasRedondeadas).
        mensajeProcedimiento = "v=1|m=" + TS_GlobalAplication.tipoRecarga + "|i=" + cantidad + "|p=" + intent.getStringExtra("909") + "|"
        mensajeProcedimiento += "I=" + MilisAFecha(fechaInicioPeticion) + "|"
        mensajeProcedimiento += "G=" + milisADecimasRedondeadas(FechaFin - fechaInicioPeticion) + "|"

        AgregarPasosLog("---" + SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(fechaInicioPeticion) + "---", "")
        AgregarPasosLog(intent.getStringExtra("095") + " --- " + intent.getStringExtra("909"), "")
        AgregarPasosLog("Saldo a recargar (centimos) ->" + intent.getIntExtra("sdo", 0), "")
        AgregarPasosLog("<b>Peticion al servidor</b><br><b>" + (FechaFin - fechaInicioPeticion) + " ms</b><br>", "")
        timemilis = Calendar.getInstance().timeInMillis //para empezar a contar la descarga

        // Server time plus the gap since FechaFin: with FechaInicio 1000, FechaFin 1800 and now
        // 2300, it gives 800 + 500 = 1300, the same as now minus FechaInicio.
        totalMilis = (FechaFin - fechaInicioPeticion) + (timemilis - FechaFin)
        AgregarPasosLog("<b>Carga Webview</b><br><b>" + (timemilis - FechaFin) + "ms</b> ->" + totalMilis + "ms --" + SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis) + "--<br><br><b>Cargando Url:</b> " + url, "")
        webView.loadUrl(url)
        webView.setWebViewClient(object : WebViewClient() {
            // Created once per client and holds only the five-minute splash fallback, which each
            // onPageFinished cancels and reposts.
            val handler = Handler()

            // Every navigation is loaded into this same WebView, and returning true tells the
            // WebView the request was handled here.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                url?.let { view.loadUrl(it) }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
            }

            // Each finished page closes the current timing segment: the time since timemilis is
            // added to the total, and timemilis moves to now, so the next page is timed from this
            // point.
            override fun onPageFinished(view: WebView, url1: String) {
                handler.removeCallbacksAndMessages(null)
                super.onPageFinished(view, url1)
                var dif: Long = timemilis
                timemilis = Calendar.getInstance().timeInMillis
                dif = timemilis - dif
                totalMilis += dif

                AgregarPasosLog("<b>Finalizando: " + dif + "ms</b> -> " + totalMilis + "ms <br>--" + SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis) + "-- <br><br><b>Redirigiendo:</b><br>" + url1, "")

                // Only the first matching branch runs. Most of them remove the splash, the
                // "pago.spmt"/"capture#!" branch leaves it showing, and the last branch also logs
                // a finishing step and sends the log.
                when {
                    url1.contains(".ingenico.") -> {
                        quitarSplash()
                    }
                    url1.contains("acceso_surnet") -> {
                        quitarSplash()
                    }
                    url1.contains("index.html?id=") -> {
                        quitarSplash()
                    }
                    url1.contains("pago.spmt") || url1.contains("capture#!") -> {
                    }
                    url1.contains("worldline-solutions") -> {
                        quitarSplash()
                        AgregarPasosLog("<b>Terminado: " + dif + "ms</b> -> " + totalMilis + "ms <br>--" + SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis) + "-- <br>", "")
                        EnviarLogAda()
                    }
                }

                // These checks are independent of the when above, so one URL can both hide the
                // splash and add a marker. C, F and S record the time elapsed since
                // fechaInicioPeticion for the cancel, form and submit pages, each converted by
                // milisADecimasRedondeadas.
                if (url1.contains("worldline-solutions.com/hostedcheckout/Order/Cancel/")) {
                    val ahora = Calendar.getInstance().timeInMillis
                    val dif = ahora - fechaInicioPeticion
                    mensajeProcedimiento += "C=" + milisADecimasRedondeadas(dif) + "|"
                }
                if (url1.contains("worldline-solutions.com/hostedcheckout/Payment/Form/")) {
                    val ahora = Calendar.getInstance().timeInMillis
                    val dif = ahora - fechaInicioPeticion
                    mensajeProcedimiento += "F=" + milisADecimasRedondeadas(dif) + "|"

                }
                if (url1.contains("worldline-solutions.com/hostedcheckout/Payment/Submit/")) {
                    val ahora = Calendar.getInstance().timeInMillis
                    val dif = ahora - fechaInicioPeticion
                    mensajeProcedimiento += "S=" + milisADecimasRedondeadas(dif) + "|"
                }

                // Quitar el splash si no responde en 5 min.
                val ms = (60000 * 5).toLong()
                handler.postDelayed({
                    quitarSplash()
                }, ms)


            }
        })
        //endregion

        //region Botón atras
        // Registrar el log antes de volver atrás.
        val callback = object : OnBackPressedCallback(true) {
            // BackPressed records first. The callback then disables itself and re-dispatches, so
            // the default back handling closes the activity instead of re-entering this callback.
            override fun handleOnBackPressed() {
                BackPressed()

                // Si desactivas la devolución de llamada, se cancela la respuesta
                // por defecto, por lo que debes explícitamente comenzar a despachar
                // el evento de retroceso, a fin de volver a intentarlo.
                isEnabled = false //Apagado
                onBackPressedDispatcher.onBackPressed()
            }
        }
        this.onBackPressedDispatcher.addCallback(this, callback)
        //endregion
    }
    //endregion

    fun BackPressed() {
        // Adds a B= marker with the time since the start. It then stores the message without its
        // trailing "|" under "RFR", together with the document number and the device name and SDK
        // level joined by "|".
        val ahora = Calendar.getInstance().timeInMillis
        val dif = ahora - fechaInicioPeticion
        mensajeProcedimiento += "B=" + milisADecimasRedondeadas(dif) + "|"
        TS_Util.AlmacenarLogDB(TS_GlobalAplication.credencialesLogin!!, "RFR", numeroDocumetoAda, mensajeProcedimiento.removeSuffix("|"), TS_Util.ObtenerNombreDispositivo() + "|" + Build.VERSION.SDK_INT, this.applicationContext, this.supportFragmentManager)
    }

    // region Metodos
    private fun quitarSplash() {
        // The title becomes the data-entry text, with the tipo suffix for debug users; the splash
        // and no-internet layouts are hidden and the WebView is shown, and repeated calls leave
        // the same state.
        this.setTitle(getString(R.string.TS_IntroduzcaDatos))
        if (TS_Util.UsuarioEnDebug()) {
            this.setTitle(getString(R.string.TS_IntroduzcaDatos) + tipo)
        }
        layoutSplash.visibility = View.GONE
        layoutNoInternet.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * cadena may carry several entries separated by "·#·". A space is appended before splitting,
     * and entries equal to a single space are skipped, so a trailing separator adds no blank line:
     * "a·#·" splits into ["a", " "] and only "a" is shown. An empty cadena only triggers the
     * scroll.
     */
    fun AgregarPasosLog(cadena: String, tipo: String) {
        var logActual = TS_GlobalAplication.encryShPrefLog.getString("logADA", "")
        logActual += " "
        if (cadena != "") {
            val listasTraces = (cadena + " ").split("·#·")
            val textView1 = TextView(applicationContext)
            var formato = SimpleDateFormat("dd/M/yyyy hh:mm:ss")

            // Añadir trazas a vista log y archivo
            for (trace in listasTraces) {
                if (trace != " ")
                {
                    val textView2 = TextView(applicationContext)
                    // The HTML is rendered on screen, while listaLog receives a plain copy: <br>
                    // becomes a newline and <b> and </b> become "*", so "<b>Inicio</b><br>" is
                    // stored as "*Inicio*" followed by two newlines.
                    textView2.text = HtmlCompat.fromHtml(trace, HtmlCompat.FROM_HTML_MODE_COMPACT);
                    textView2.setTextIsSelectable(true);
                    layoutLog.addView(textView2)
                    listaLog += trace.replace("<br>", "\n").replace("<b>", "*").replace("</b>", "*") + "\n"
                }
            }
            // The whole listaLog replaces the stored value. Because listaLog starts empty in each
            // instance, a new activity overwrites the previous run's stored log with its first
            // entry.
            TS_GlobalAplication.encryShPrefLog.edit().putString("logADA", listaLog).apply()

        }

        // Bajar scroll al ultimo elemento cuando se añade contenido
        layoutLog.post(Runnable { scrollLog.fullScroll(View.FOCUS_DOWN) })
    }

    /**
     * Runs only when the debug flag is set. The UTF-8 bytes of listaLog are hex-encoded and sent
     * as "txt" in a JSON body, with "prg" and "usr" (user name, "_", installation id). On success
     * the in-memory log is cleared, but the copy in preferences remains until the next
     * AgregarPasosLog call.
     */
    fun EnviarLogAda() {
        try {
            if (TS_GlobalAplication.encryptedSharedPref.getBoolean("debADA" + (TS_GlobalAplication.credencialesLogin!!.key), false)) {
                val usuario = TS_GlobalAplication.credencialesLogin!!.usuario + "_" + TS_GlobalAplication.idInstalacionApp
                val listastring = this.listaLog
                val arrayTxt = Hex.encodeHex(listastring!!.encodeToByteArray())

                val url = TS_Util.getUrlLog()
                // Instantiate the RequestQueue.
                val queue = TS_Util.ObtenerCola(applicationContext)

                val mAppPreference = this
                val volleyResponseListener: Response.Listener<String> = Response.Listener { response ->
                    mAppPreference.listaLog = ""
                    Toast.makeText(applicationContext, "Log enviado al servidor", 1).show()
                }
                val volleyErrorListener: Response.ErrorListener = Response.ErrorListener { error ->
                    Toast.makeText(applicationContext, "Error enviando Log al servidor", 1).show()
                }

                val stringRequest = object : StringRequest(Request.Method.POST, url, volleyResponseListener, volleyErrorListener) {
                    override fun getBodyContentType(): String {
                        return "application/json; charset=utf-8"
                    }

                    @Throws(AuthFailureError::class)
                    override fun getBody(): ByteArray {
                        val requestBody = JSONObject()
                        requestBody.put("prg", "ADA_LOGS")
                        requestBody.put("usr", usuario)
                        requestBody.put("txt", String(arrayTxt))
                        return requestBody.toString().toByteArray(Charsets.UTF_8)
                    }
                }

                // 20 s timeout, zero retries and a backoff multiplier of 1, so a slow log post
                // fails once and is not sent again.
                stringRequest.retryPolicy = DefaultRetryPolicy(TimeUnit.SECONDS.toMillis(20).toInt(), 0, 1f)
                queue.add(stringRequest)


            }
        } catch (e: Exception) {
            // Any exception while building or queueing the request, such as a null
            // credencialesLogin, ends here with a generic toast instead of a crash.
            Toast.makeText(applicationContext, "Error", 1).show()
        }
    }
    //endregion
}
