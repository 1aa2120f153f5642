/*
 * Forwards a failed user-edit request's exception to
 * TS_RegistroActivity.VolleyEditarUsuarioFallido.
 */
package net.drateto.tecnosisasyncpay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import org.json.JSONObject

class TS_TerminosCondiciones : TS_BaseActivity() {
    lateinit var webView: WebView
    lateinit var btnAceptar: Button
    lateinit var btnRechazar: Button
    var url = "https://eula-host.example/CondicionesUso.html"
    private lateinit var txtSinConexion: TextView
    var networkStateReceiver: BroadcastReceiver?=null
    /**
     * Fragment appended to both the remote and the bundled page address; onCreate switches it to
     * "#eng" when the preferred locale is "en".
     */
    var idioma="#esp"
    /**
     * Set after a failed request, so accepting then returns RESULT_OK with "condiciones" false; a
     * later successful request clears it.
     */
    var urlCaida=false
    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The status is redrawn and the
     * request retried right away because changes made while paused were not received.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver?, filter: IntentFilter){
        registerReceiver(
            receiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED
        )
        val status: Int = TS_Util.getConnectivityStatusString(applicationContext)
        TS_Util.DibujarEstadoConexion(this.txtSinConexion, status)
        if (status != 0)
            ObtenerUrlTerminos()
    }

    override fun onResume() {
        super.onResume()
        val intentfillter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        RegistrarReceiver(this.networkStateReceiver, intentfillter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onPause has usually unregistered the receiver already, and a second unregister throws,
        // which the catch discards.
        try {
            unregisterReceiver(this.networkStateReceiver)
        } catch (e:Exception){}
    }
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(this.networkStateReceiver)
        }catch (e: Exception){}

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_terminos_condiciones)
        title = getString(R.string.TS_TerminosCondiciones)
        InicializarVariables()
        if(TS_Util.getPreferredLocale(applicationContext)=="en")  idioma="#eng"
        // Buttons are hidden only when extras exist and "botonera" is false or missing; with no
        // extras at all they stay visible.
        var botonera=false
        val extras=intent.extras
        if(extras!=null){
            botonera=extras.getBoolean("botonera")
            if(!botonera){
                btnAceptar.visibility=View.GONE
                btnRechazar.visibility=View.GONE
            }
        }
       // The accept button is enabled once the terms have been scrolled to the end
       webView.setOnScrollChangeListener { v, _, _, _, _ ->
          if(!webView.canScrollVertically(v.scrollY + 100)) btnAceptar.isEnabled=true
        }
       btnRechazar.setOnClickListener{
           val data=Intent()
           data.putExtra("condiciones",false)
           setResult(RESULT_CANCELED, data)
           finish()
       }
       btnAceptar.setOnClickListener{
           val data=Intent()
           if(urlCaida) data.putExtra("condiciones",false)
           else data.putExtra("condiciones",true)
           setResult(RESULT_OK, data)
           finish()
       }
        ObtenerUrlTerminos()
        // Assigned after the first request, before onResume, which is the first place it is
        // registered.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val status: Int = TS_Util.getConnectivityStatusString(context)
                if ("android.net.conn.CONNECTIVITY_CHANGE" == intent!!.action) {
                    TS_Util.DibujarEstadoConexion(txtSinConexion, status)
                    if (status != 0)
                        ObtenerUrlTerminos()
                }
            }
        }
        }

    fun InicializarVariables() {
        webView=findViewById(R.id.TS_wvTerm)
        btnAceptar=findViewById(R.id.TS_btnTermAceptar)
        btnRechazar=findViewById(R.id.TS_btnTermRechazar)
        btnAceptar.isEnabled=false
        txtSinConexion=findViewById(R.id.TS_txtLoginSinConexion3)
    }
    fun ObtenerUrlTerminos(){
        val jsonObject = JSONObject()
        jsonObject.put("cla", "usu")
        jsonObject.put("ins", "eula")
        jsonObject.put("accion", "lee")
        // Exactly one of EulaObtenido or EulaFallido receives the outcome.
        TS_Util.realizarPeticionVolley(this,jsonObject,this::EulaObtenido,this::EulaFallido,false)
    }
    /**
     * Expects JSON with a "url" key; getString throws JSONException if it is missing. A returned X
     * loads as X#esp or X#eng, and the cache is cleared so a changed page is fetched again.
     */
    fun EulaObtenido(response:String){
        val res=JSONObject(response.toString())
        urlCaida=false
        webView.settings.javaScriptEnabled = true
        webView.clearCache(true)
        webView.loadUrl(res.getString("url")+idioma)
    }
    /**
     * The parameter defaults to null so it can be called without an exception; caching is turned
     * off for the asset copy.
     */
    fun EulaFallido(e:Exception?=null){
        urlCaida=true
        webView.settings.javaScriptEnabled = true
        webView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl("file:///android_asset/condiciones.html"+idioma)

    }
}
