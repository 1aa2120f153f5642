/*
 * Shows an incident-report web form in a WebView, restyles the page after each load, and sends
 * what the form submits to a server log. Page script calls Android.EnviarIncidencia, which hands
 * the five fields to EnviarLogReporteObtenido. That method adds a user header, hex-encodes the
 * text and posts it through TS_Util.EnviarLogVolley. fechaIni is set once the first load is
 * requested, and onDestroy compares it with the current time, logging a second report when the
 * screen stayed open 30 seconds or more. The button and the page-finished callback share expandir.
 */
package net.drateto.tecnosisasyncpay

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util

import org.apache.commons.codec.binary.Hex
import org.json.JSONObject

class TS_ContactarActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var btnCambio: TextView
    /**
     * When true, each finished page gets its "main" element pinned to fill the view; when false
     * the page is left as served.
     */
    var expandir=true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_contactar)
        BarUtils.AjustarStatusBar(this, this.getColor(R.color.TS_CTdarkgreen), findViewById<View>(R.id.main))
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        title = "Reportar Incidencia"

        btnCambio = findViewById(R.id.TS_btnCambio)
        btnCambio.setOnClickListener {
            // Flipping before the reload means the next onPageFinished sees the new value; from
            // the initial true, the first tap loads the contact page unstyled.
            expandir=!expandir

            webView.loadUrl(TS_GlobalAplication.urlContacto)
        }



        webView=findViewById(R.id.TS_wvContacto)
        //Activar el JavaScript
        webView.settings.javaScriptEnabled=true
        //Activar DOM Storage
        webView.settings.domStorageEnabled=true
        //Configurar javascript -android
        webView.addJavascriptInterface(WebAppInterface(this), "Android")


        class TS_WebAppWebClient : WebViewClient() {
            // Evita que el navegador sea lanzado
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // A non-null url is loaded in this same WebView and a null one is dropped;
                // returning true stops the default handling either way.
                url?.let {
                    view.loadUrl(it)
                }
                return true // Continua la navegación en el WebView
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)

            }

            override fun onPageFinished(view: WebView, url: String) {
                handler.removeCallbacksAndMessages(null)
                super.onPageFinished(view, url)
                quitarCabeceraPie()

            }

            val handler = Handler()
        }

        webView.webViewClient = TS_WebAppWebClient()
        webView.loadUrl(TS_Util.urlIncidencia())
        // loadUrl returns before the page loads, so the elapsed time counts from the request, not
        // from the page appearing.
        fechaIni=System.currentTimeMillis()
    }

    /**
     * Recibe desde la web los datos de la incidencia introducidos
     */
    class WebAppInterface(private val activity: net.drateto.tecnosisasyncpay.TS_ContactarActivity) {
        @JavascriptInterface
        fun EnviarIncidencia(nombre: String,apellidos: String,dni: String,expone: String,solicita: String) {
            // Runs on a WebView thread, not the main thread; the fields are forwarded unchanged.
            activity.EnviarLogReporteObtenido(nombre,apellidos,dni,expone,solicita)
        }
    }

    /**
     * Envía al servidor el log con los datos de la incidencia
     */
    fun EnviarLogReporteObtenido(nombre: String,apellidos: String,dni: String,expone: String,solicita: String){
        val mensaje="Nombre:"+nombre+", Apellidos:"+apellidos+", DNI:"+dni +
                " ,expone:"+expone+
                " ,solicita:"+solicita
        // String concatenation turns a null login or user into the text "null"; for user u1 with
        // id 7 the header is "#####u1|7#####".
        val texto=String(("#####"+TS_GlobalAplication.credencialesLogin?.usuario+"|"+ TS_GlobalAplication.usuarioActual?.id+"#####\n"+mensaje).toByteArray(Charsets.UTF_8), Charsets.UTF_8)
        // Each UTF-8 byte becomes two lowercase hex digits, so "#" is sent as "23".
        val texto2=String(Hex.encodeHex(texto.encodeToByteArray()))
        val params = JSONObject()
        // Unlike the header, usr falls back to an empty string when no one is logged in.
        val usuario=if (TS_GlobalAplication.credencialesLogin!=null){
            TS_GlobalAplication.credencialesLogin!!.usuario
        }else{
            ""
        }
        params.put("prg", "IncidenciasAPP")
        params.put("usr", usuario)
        params.put("txt", texto2)

        // The method references pick the one-argument String overload for success and the
        // Exception method for failure.
        TS_Util.EnviarLogVolley(applicationContext,params,this::EnviarLogReporteObtenido, this::EnviarLogReporteFallido,false )

    }
    fun EnviarLogReporteObtenido(response: String){
    }
    fun EnviarLogReporteFallido(ex: Exception){

    }

    fun EnviarLog(){
        val fechaFin=System.currentTimeMillis()
        // Integer division truncates: 29,999 ms gives 29 and nothing is sent, while 30,000 ms
        // gives 30 and the report goes out.
        val difSeg=(fechaFin-fechaIni)/1000
        //si tarda 30 segundos o más en hacer el reporte ...
        if(difSeg>=30){
            val fechaInicio= TS_Util.MilisAFecha(fechaIni)
            val fechaFin2= TS_Util.MilisAFecha(fechaFin)
            val devData=TS_Util.getDeviceDataString(applicationContext)
            val mensaje="CTMAMWEB: ${fechaInicio} ${fechaFin2} ${difSeg}seg ${devData}"
            val texto=String(("#####"+TS_GlobalAplication.credencialesLogin?.usuario+"|"+ TS_GlobalAplication.usuarioActual?.id+"#####\n"+mensaje).toByteArray(Charsets.UTF_8), Charsets.UTF_8)
            val texto2=String(Hex.encodeHex(texto.encodeToByteArray()))
            val params = JSONObject()
            val usuario=if (TS_GlobalAplication.credencialesLogin!=null){
                TS_GlobalAplication.credencialesLogin!!.usuario
            }else{
                ""
            }
            params.put("prg", "IncidenciasAPP")
            params.put("usr", usuario)
            params.put("txt", texto2)

            TS_Util.EnviarLogVolley(applicationContext,params,this::EnviarLogReporteObtenido, this::EnviarLogReporteFallido,false )

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EnviarLog()
    }

    /**
     * Quitar la cabecera y el pie de la página web
     */
    fun quitarCabeceraPie(){
        if(expandir){
            // The script replaces the whole style attribute. If the page has no element with id
            // "main", the script fails inside the page and nothing changes.
            webView.evaluateJavascript("document.getElementById(\"main\").setAttribute(\"style\",\"z-index: 99999;position: absolute;top: 0px;width: 100%;height: 100%;\");", null)
        }
    }

    /**
     * Stays 0 until onCreate sets it after the first load request.
     */
    var fechaIni:Long=0
}
