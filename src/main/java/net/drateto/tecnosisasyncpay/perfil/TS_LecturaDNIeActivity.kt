package net.drateto.tecnosisasyncpay.perfil

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_LoginActivity

import org.json.JSONObject

class TS_LecturaDNIeActivity : TS_BaseActivity() {

    //ATRIBUTOS GENERALES
    private lateinit var txtSinConexion: TextView

    // Estado conexión
    lateinit var networkStateReceiver: BroadcastReceiver


    /**
     * Registers the network receiver and immediately draws the current connection state, so the
     * banner is correct before any broadcast arrives.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver, intent: IntentFilter) {
        registerReceiver(receiver, intent, RECEIVER_VISIBLE_TO_INSTANT_APPS)
        val status: Int = TS_Util.getConnectivityStatusString(applicationContext)
        //Visualizar el estado de la conexión
        TS_Util.DibujarEstadoConexion(txtSinConexion, status)
    }
    /**
     * Registration happens on each resume, matching the unregister in onPause, so the receiver is
     * active only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        //Detección del estado de la red.
        val intentFilter: IntentFilter =
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        RegistrarReceiver(networkStateReceiver, intentFilter)
    }
    override fun onDestroy() {
        super.onDestroy()
        try {
            // onPause has usually already unregistered the receiver; the exception from a second
            // unregister is ignored.
            unregisterReceiver(networkStateReceiver);
        } catch (e: Exception) {

        }
    }
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (e: Exception) {

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the inflated layout picks it up.
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            setTheme(R.style.TSTheme_EmtusaAsyncPay);
        }
        setContentView(R.layout.ts_lectura_dnie_activity)
        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen),
            findViewById<View>(R.id.main))
        title=getString(R.string.TS_LecturaDNIE)
        InicializarVariables()
    }

    fun InicializarVariables(){

    }

    //Respuestas del servidor a las que remiten los envoltorios de abajo
    fun VolleyRegistrarUsuarioObtenido(response: String){
        val obj= JSONObject(response)
        if (!TS_Util.EsRespuestaOk(obj)) {
            var msj= obj.optString("descerr")
            val cposError= obj.optString("cpoerr","")
            if (cposError!="") msj+=" Campo:"+cposError
            TS_Util.ProcesarError(msj,null,supportFragmentManager, "DialogErrorLogin")
            return
        }
        val usuario="${intent.getStringExtra("Usuario")}"
        val clave="${intent.getStringExtra("Pass")}"
        TS_GlobalAplication.encryptedSharedPref.edit().putString("usuario", usuario).putString("pass", clave).commit()
        val intentLogin = Intent(applicationContext, TS_LoginActivity::class.java)
        intentLogin.putExtra("usuario", usuario)
        intentLogin.putExtra("pass", clave)
        intentLogin.putExtra("registrado", true)
        intentLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intentLogin)
    }

    fun VolleyRegistrarUsuarioFallido(ex: Exception){
        TS_Util.ProcesarError("No se pudieron enviar los datos del DNIe. Error:"+ex.message,null,supportFragmentManager, "DialogErrorLogin")
    }

    fun VolleyActualizarUsuarioObtenido(response: String){
        val obj= JSONObject(response)
        if (TS_Util.EsRespuestaOk(obj)) {
            Toast.makeText(applicationContext,"Datos Modificados Correctamente",Toast.LENGTH_LONG).show()
            finish()
        } else {
            TS_Util.ProcesarError(TS_Util.ControlarDescerr(obj,"No se pudieron actualizar los datos"),null,supportFragmentManager, "DialogErrorLogin")
        }
    }

    fun ValidacionDNIObtenido(response: String){
        val obj= JSONObject(response)
        if (!TS_Util.EsRespuestaOk(obj)) {
            TS_Util.ProcesarError(TS_Util.ControlarDescerr(obj,"Los datos del DNIe no son válidos"),null,supportFragmentManager, "DialogErrorLogin")
        }
    }

    fun ValidacionDNIFallido(ex: Exception){
        TS_Util.ProcesarError("No se pudieron validar los datos del DNIe. Error:"+ex.message,null,supportFragmentManager, "DialogErrorLogin")
    }

    private object BackPressedAction : (() -> Unit)  {
        override fun invoke() {
        }
    }
    /**
     * Each wrapper holds the activity and forwards one callback result to the matching activity
     * method.
     */
    private class RegistroObtenido(private val receiver: TS_LecturaDNIeActivity) : (String) -> Unit {
        override fun invoke(data: String) {
            receiver.VolleyRegistrarUsuarioObtenido(data);
        }
    }
    private class RegistroFallido(private val receiver: TS_LecturaDNIeActivity) : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.VolleyRegistrarUsuarioFallido(error);
        }
    }
    private class ActualizacionObtenida(private val receiver: TS_LecturaDNIeActivity) :
        (String) -> Unit {
        override fun invoke(data: String) {
            receiver.VolleyActualizarUsuarioObtenido(data);
        }
    }
    /**
     * The update failure is forwarded to the registration failure handler, so both failures share
     * one handler.
     */
    private class ActualizacionFallida(private val receiver: TS_LecturaDNIeActivity) :
        (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.VolleyRegistrarUsuarioFallido(error);
        }
    }
    private class ValidacionObtenidaA(private val receiver: TS_LecturaDNIeActivity) : (String) -> Unit {
        override fun invoke(data: String) {
            receiver.ValidacionDNIObtenido(data);
        }
    }
    private class ValidacionFallidaA(private val receiver: TS_LecturaDNIeActivity) : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.ValidacionDNIFallido(error);
        }
    }
    /**
     * The B pair forwards to the same validation handlers as the A pair.
     */
    private class ValidacionObtenidaB(private val receiver: TS_LecturaDNIeActivity) : (String) -> Unit {
        override fun invoke(data: String) {
            receiver.ValidacionDNIObtenido(data);
        }
    }
    private class ValidacionFallidaB(private val receiver: TS_LecturaDNIeActivity) : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.ValidacionDNIFallido(error);
        }
    }
}
