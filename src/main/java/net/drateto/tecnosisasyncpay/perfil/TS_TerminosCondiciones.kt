/*
 * Shows the terms of use in a WebView and hands the user's answer back to the calling activity
 * through setResult. With a connection it asks the server for the terms URL and loads it with a
 * language fragment. Without one, or when that request fails, it loads the bundled asset copy and
 * sets urlCaida. Accept stays disabled until the page is scrolled to the end. A connectivity
 * receiver, active between onResume and onPause, retries the server request once a connection
 * appears while the terms are still missing.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

import org.json.JSONObject

class TS_TerminosCondiciones : TS_BaseActivity() {

    //ATRIBUTOS
    lateinit var webView: WebView
    lateinit var btnAceptar: Button
    lateinit var btnRechazar: Button
    lateinit var imgFondoApp: ImageView


    var url = "https://condiciones.example/CondicionesUso.html"


    private lateinit var txtSinConexion: TextView

    // Estado conexión
    var networkStateReceiver: BroadcastReceiver? = null

    var eulaObtenido=false;
    var idioma="#esp";
    fun RegistrarReceiver(receiver: BroadcastReceiver?, filter: IntentFilter){
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)

        val status: Int= TS_Util.getConnectivityStatusString(applicationContext)
        TS_Util.DibujarEstadoConexion(txtSinConexion, status)

        // A nonzero status requests the terms on every resume, even when they were already loaded.
        // A status of 0 shows the bundled copy only if the server copy never arrived.
        if(status!=0){
            ObtenerUrlTerminos()
        }
        else if (!eulaObtenido){
            EulaFallido()
        }
    }
    override fun onResume() {
        super.onResume()

        var intentFilter: IntentFilter =
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        RegistrarReceiver(networkStateReceiver,intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // onPause has normally unregistered already, and the second call throws, so the empty
            // catch absorbs it.
            unregisterReceiver(networkStateReceiver);
        }catch (e:Exception){

        }

    }

    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(networkStateReceiver);
        }catch (e:Exception){

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            setTheme(R.style.TSTheme_EmtusaAsyncPay);
        }
        setContentView(R.layout.ts_activity_terminos_condiciones)
        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen),
            findViewById<View>(R.id.main))
        title=getString(R.string.TS_TerminosCondiciones)
        InicializarVariables()
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            imgFondoApp.setImageResource(R.drawable.fondoemtusa);
        }
        // The fragment is appended to whichever URL is loaded, so a server URL X becomes X#eng for
        // an English locale and X#esp otherwise.
        if(TS_Util.getPreferredLocale(applicationContext)=="en"){
            idioma="#eng";
        }

        val b = intent.extras
        // Without extras the buttons stay visible. With extras but no botonera key, getBoolean
        // gives false and both buttons are hidden.
        if(b!=null) {
            val botonera=b.getBoolean("botonera");
            if(!botonera){
                btnAceptar.visibility=View.GONE;
                btnRechazar.visibility=View.GONE;
            }
        }
        webView.setOnScrollChangeListener{view, scrollX, scrollY, oldScrollX, oldScrollY ->
            val maximo=view.getScrollY();
            // scrollY plus 100 is always positive, so this asks whether the page can still scroll
            // down. Accept is enabled once it cannot, that is, at the bottom.
            if (!webView.canScrollVertically(maximo+100)
            ){
                btnAceptar.setEnabled(true);
            }
        }
        btnRechazar.setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("condiciones",false);
            setResult(RESULT_CANCELED, returnIntent)
            finish(); }

        btnAceptar.setOnClickListener {
            val returnIntent = Intent()
            // Accepting while the bundled copy is shown still returns RESULT_OK but reports
            // condiciones as false, so only the server's terms count as accepted.
            if(urlCaida){
                returnIntent.putExtra("condiciones",false);
            }else {
                returnIntent.putExtra("condiciones", true);
            }
            setResult(RESULT_OK, returnIntent)
            finish(); }

        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status: Int = TS_Util.getConnectivityStatusString(context)
                TS_Util.DibujarEstadoConexion(txtSinConexion, status)
                // Only a nonzero status with the terms still missing triggers a new request.
                if (status != 0 && !eulaObtenido) {
                    ObtenerUrlTerminos()
                }
            }
        }
    }
    fun InicializarVariables() {
        webView = findViewById(R.id.TS_wvTerm)
        btnAceptar=findViewById(R.id.TS_btnTermAceptar)
        btnRechazar=findViewById(R.id.TS_btnTermRechazar)
        btnAceptar.setEnabled(false);
        txtSinConexion = findViewById(R.id.TS_txtLoginSinConexion3)
        imgFondoApp=findViewById(R.id.TS_imgTerminos)

    }
    fun ObtenerUrlTerminos(){
        val data= JSONObject()
        data.put("cla","usu")
        data.put("ins","eula")
        data.put("accion","lee")
        TS_Util.realizarPeticionVolley(this, data, ::EulaObtenido, ::EulaFallido, false)

    }
    fun EulaObtenido(response: String) {
        // Marks success, so later connectivity broadcasts stop requesting and Accept reports true.
        eulaObtenido=true;
        urlCaida=false;
        val responseText = response.toString()
        val jsonObject = JSONObject(responseText)
        webView.settings.javaScriptEnabled = true
        // The cache is cleared so the server's current terms are loaded instead of a stored copy.
        webView.clearCache(true)
        webView.loadUrl(jsonObject.getString("url")+idioma)

    }
    var urlCaida=false;
    fun EulaFallido(ex: Exception?=null) {
        // Also used as the error callback of the request, which is why it takes an optional
        // exception that it ignores.
        urlCaida=true;
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.loadUrl("file:///android_asset/condiciones.html"+idioma)
    }

}
