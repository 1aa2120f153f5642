/*
 * Hosts the main screen: a navigation host driven by a bottom bar and an options menu, a
 * connection-state banner, and a notification badge. onCreate binds the NavController to the
 * bottom bar and registers a receiver for connectivity broadcasts. onPause unregisters that
 * receiver, and each later onResume registers it again and refreshes the pending-notification
 * count. The count comes back from a Volley request into RespuestaNumNotificacionesObtenida, which
 * stores it in TS_GlobalAplication and redraws the badge held in the menu's action view. The
 * log-out menu entry clears the session and returns to the login screen.
 */
package net.drateto.tecnosisasyncpay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones
import org.json.JSONObject

class TS_MainActivity : TS_BaseActivity() {
    lateinit var fragment: Fragment
    lateinit var navController: NavController
    lateinit var navControllerBottom: NavController
    lateinit var txtSinConexion : TextView
    var networkStateReceiver: BroadcastReceiver? = null
    lateinit var menuAbajo: BottomNavigationView
    lateinit var cuentaNotificaciones: TextView
    var usuario: String=""
    var password: String=""
    /**
     * Lets the first onResume after onCreate skip registering, since onCreate has already
     * registered the receiver and the menu setup fetches the count.
     */
    var primeraVez : Boolean = true

    /**
     * Registers the receiver as not exported and draws the current connection state right away, so
     * the banner is correct before any broadcast arrives.
     */
    fun RegistrarReceiver(networkStateReceiver : BroadcastReceiver?, filter: IntentFilter) {
        registerReceiver(networkStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        val stringConexion = TS_Util.getConnectivityStatusString(applicationContext)
        TS_Util.DibujarEstadoConexion(txtSinConexion, stringConexion)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that is not registered throws, for example in onDestroy after
        // onPause already removed it. The exception is swallowed, and the global flag is cleared
        // only when unregistering succeeds.
        try {
            unregisterReceiver(networkStateReceiver)
            TS_GlobalAplication.broadcastConexionActivo = false
        }catch (_:Exception){

        }
    }

    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(networkStateReceiver)
            TS_GlobalAplication.broadcastConexionActivo = false
        }catch (_:Exception){

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater:MenuInflater = menuInflater
        inflater.inflate(R.menu.ts_menu_talnetor,menu)
        try {
            // Muestra los iconos del menu de opciones
            val menuBuilderClass = Class.forName("androidx.appcompat.view.menu.MenuBuilder")
            if (menuBuilderClass.isInstance(menu)) {
                val m = menuBuilderClass.getDeclaredMethod(
                    "setOptionalIconsVisible", java.lang.Boolean.TYPE
                )
                m.isAccessible = true
                m.invoke(menu, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The notification item uses a custom action view, and taps on that view do not reach
        // onOptionsItemSelected by themselves, so the listener forwards them. The badge view is
        // assigned and the count fetched only when the action view exists.
        val actionBage = menu!!.findItem(R.id.ts_action_notificaciones)
        val layoutCabecera = actionBage.actionView
        if (layoutCabecera != null) {
            cuentaNotificaciones =
                layoutCabecera.findViewById<View>(R.id.ts_notif_badge) as TextView
            layoutCabecera.setOnClickListener {
                onOptionsItemSelected(actionBage)
            }
            ObtenerNotificaciones()
        }
        return true
    }

    fun RespuestaNumNotificacionesObtenida(response: String) {
        // A missing "numreg" gives 0, which hides the badge. A response that is not ok leaves the
        // previous count and badge as they were.
        val jsonObject = JSONObject(response.toString())
        if (TS_Util.EsRespuestaOk(jsonObject)) {
            TS_GlobalAplication.numNotificaciones = jsonObject.optInt("numreg", 0)
            setupNotificacionesBadge()
        }
    }

    /**
     * A failed request is ignored, so the badge keeps its last value.
     */
    fun RespuestaNumNotificacionesFallida(ex: Exception) {
        // Manejo de error opcional
    }

    /**
     * Each branch acts on its item, and the method then returns the superclass result whatever
     * branch ran.
     */
    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when(item.itemId){
            android.R.id.home -> {
                navController.navigate(R.id.TS_nvInicioFragment)
            }

            R.id.ts_action_opciones-> {
                navController.navigate(R.id.TS_nvOpcionesFragment)
            }
            R.id.ts_action_report->{
                navController.navigate(R.id.ts_action_report)
            }
            R.id.ts_action_endUser->{
                var contexto = this
                Toast.makeText(contexto, "Sesion cerrada", Toast.LENGTH_LONG)
                    .show()
                // The "sesionCerrada" flag is written to encrypted preferences before the session
                // and globals are reset. The login screen then opens with CLEAR_TOP, and finish
                // removes this activity so Back does not return to it.
                TS_GlobalAplication.encryptedSharedPref.edit().putBoolean("sesionCerrada", true)
                    .apply()
                TS_Util.LimpiarSession()
                TS_Util.ReiniciarGlobales()
                val iGlobal = Intent(contexto, TS_LoginActivity::class.java)
                iGlobal.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(iGlobal)
                finish()
            }
            R.id.ts_action_condiciones->{
                val intent = Intent(this, TS_TerminosCondiciones::class.java)
                intent.putExtra("botonera", false)
                startActivity(intent)
            }
            R.id.ts_action_help->{
                navController.navigate(R.id.ts_action_help)
            }
            R.id.ts_action_mydata->{
                navController.navigate(R.id.TS_nvPerfil)
            }
            R.id.ts_action_notificaciones->{
                val intent = Intent(this,
                    TS_Notificaciones::class.java)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if(primeraVez) {
            primeraVez = false
        }else{
            // Runs on each resume after the first, pairing with the unregister in onPause.
            ObtenerNotificaciones()
            //Ajustamos el mensaje del estado de la conexion
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            RegistrarReceiver(networkStateReceiver, filter)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ts_main)
        BarUtils.AjustarStatusBar(
            this,
            getColor(R.color.TS_CTdarkgreen),
            findViewById(R.id.main)
        )
        txtSinConexion=findViewById(R.id.TS_txtInicioSinConexion)
        // NavController
        navController = this.findNavController(R.id.TS_flInicio)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.TS_bottom_navigation_view)
        bottomNavigationView.setupWithNavController(
            navController
        )
        // Captured by the receiver, so it lasts across broadcasts for this receiver's life.
        // Example: a broadcast with status 0 sets it, and a later broadcast with a nonzero status
        // calls recreate.
        var mensajeAparecido = false
        networkStateReceiver =  object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // the connectivity is changed
                val stringConexion = TS_Util.getConnectivityStatusString(context)
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent!!.action) {
                    //Ajustamos el mensaje del estado de la conexion
                    TS_Util.DibujarEstadoConexion(txtSinConexion, stringConexion)
                    //Si no hay conexion lo anotamos, para recrear la actividad cuando vuelva
                    if (stringConexion==0){
                        mensajeAparecido=true
                    }else{
                        if (mensajeAparecido){
                            recreate()
                        }
                    }
                    // Set on every connectivity broadcast, and cleared only when the receiver is
                    // unregistered.
                    TS_GlobalAplication.broadcastConexionActivo = true
                }
            }
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        RegistrarReceiver(networkStateReceiver, filter)
        // This is the same view as bottomNavigationView. Setting an item listener replaces the one
        // installed by setupWithNavController, so bottom taps navigate through
        // onOptionsItemBotomSelected.
        menuAbajo = findViewById(R.id.TS_bottom_navigation_view) as BottomNavigationView
        menuAbajo.setOnItemSelectedListener {
            onOptionsItemBotomSelected(it)
        }
    }
    fun onOptionsItemBotomSelected(item: MenuItem):Boolean {
        when(item.itemId) {
            R.id.TS_nvInicioFragment -> {
                navController.navigate(R.id.TS_nvInicioFragment)
            }
            R.id.TS_nvRegistroFragment -> {
                navController.navigate(R.id.TS_nvRegistroFragment)
            }
            R.id.TS_nvMonederoFragment -> {
                navController.navigate(R.id.TS_nvMonederoFragment)
            }
        }
        // The listener's return value shows the tapped bottom item as selected.
        return true
    }

    /**
     * Asks the server for the pending-message count ("cla"="msj", "ins"="numpend"). The result
     * comes back through the two callbacks above, passed as function references.
     */
    private fun ObtenerNotificaciones() {
        val parametros = JSONObject()
        parametros.put("cla","msj" )
        parametros.put("ins", "numpend")
        TS_Util.realizarPeticionVolley(applicationContext, parametros,
            ::RespuestaNumNotificacionesObtenida,
            ::RespuestaNumNotificacionesFallida)
    }

        private fun setupNotificacionesBadge() {
            if (cuentaNotificaciones == null) return
            val numnoti = TS_GlobalAplication.numNotificaciones
            // A count of zero hides the badge, and the view is touched only when its visibility
            // has to change.
            if (numnoti == 0) {
                if (cuentaNotificaciones.visibility != View.GONE) {
                    cuentaNotificaciones.visibility = View.GONE
                    return
                }
            } else {
                // The shown number is capped at two digits: a count of 150 shows "99", and 7 shows
                // "7".
                cuentaNotificaciones.text = Math.min(numnoti, 99).toString()
                if (cuentaNotificaciones.visibility != View.VISIBLE) cuentaNotificaciones.visibility =
                    View.VISIBLE
            }
        }
}
