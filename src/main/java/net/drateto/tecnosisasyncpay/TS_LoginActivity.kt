/*
 * Runs the sign-in screen: typed credentials are checked, then IniciarSesion either enters offline
 * through LoginExcepcional or sends a login request to the server. On success,
 * VolleyObtenerUsuarioObtenido stores session data in the shared encrypted preferences under names
 * suffixed with the session key. When the server's hashid has changed, it fetches the profile
 * first, and only then calls ContinuarLogin. ContinuarLogin either opens the terms screen through
 * resultLauncher or goes to the main activity, and the launcher callback reports the user's choice
 * so that AceptarEulaObtenido can finish the flow. The registration link shares that launcher, and
 * nuevoRegistro tells the callback which flow started it. A connectivity receiver is registered in
 * onResume and unregistered in onPause and onDestroy to redraw the offline banner.
 */
package net.drateto.tecnosisasyncpay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.Login
import net.drateto.tecnosisasyncpay.Objects.TS_Perfil
import net.drateto.tecnosisasyncpay.Objects.TS_TokenSaldo
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones
import net.drateto.tecnosisasyncpay.perfil.TS_TipoCuentaActivity
import net.drateto.tecnosissaldo.Objects.TS_Usuarios
import org.json.JSONObject

/**
 * The sign-in button is disabled while a sign-in runs and is enabled again where a path ends in an
 * error dialog or in navigation.
 */
class TS_LoginActivity : AppCompatActivity() {
    lateinit var txtTexto: TextView
    lateinit var txtRegistro: TextView
    lateinit var txtOlvPass: TextView
    lateinit var tlUsuario: TextInputLayout
    lateinit var txtCheckBox: CheckBox
    lateinit var tlPass: TextInputLayout
    lateinit var txtError: TextView
    lateinit var btnInicarSesion: Button
    lateinit var txtVersion: TextView
    private lateinit var login: Login
    private lateinit var txtSinConexion:TextView
    private lateinit var imgFondoApp:ImageView
    /**
     * Filled with the trimmed field text by ValidarUsuario, and the password by ValidarContrasena.
     * The login requests, the terms report and LoginExcepcional all read these values, so
     * validation has to run before IniciarSesion.
     */
    var usuario:String=""
    var password:String=""
    /**
     * Copied from login.key after a successful login and used as the suffix for the per-session
     * preference names written in the same handler.
     */
    var key:String=""
    /**
     * Sent as the "accion" field of the terms report. The launcher callback is the only place that
     * changes it, setting "acepta" when the terms screen returns condiciones true.
     */
    var accion:String="rechaza"
    /**
     * Set just before the registration link launches the terms screen, so the shared launcher
     * callback opens account type selection instead of reporting a terms choice.
     */
    var nuevoRegistro=false
    /**
     * True when the login response carries aceptareula "SI". ContinuarLogin reads it to decide
     * whether the terms screen must be shown before entering.
     */
    var aceptarEula=false
    /**
     * Null until the end of onCreate. onResume runs after onCreate, so the receiver passed for
     * registration has already been created by then.
     */
    var networkStateReceiver : BroadcastReceiver? = null
    private lateinit var imgLogo: ImageView


    /**
     * Registers the receiver as not exported and draws the current connection status at once, so
     * the banner is right before any broadcast arrives.
     */
    fun RegistrarReceiver(receiver:BroadcastReceiver?, filter: IntentFilter) {
        registerReceiver(receiver,filter, RECEIVER_NOT_EXPORTED)
        val connectivityStatusString = TS_Util.getConnectivityStatusString(applicationContext)
        TS_Util.DibujarEstadoConexion(txtSinConexion,connectivityStatusString)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        RegistrarReceiver(networkStateReceiver,filter)
    }
    override fun onDestroy() {
        super.onDestroy()
        // onPause has normally already unregistered the receiver, and unregistering one that is
        // not registered throws IllegalArgumentException. That exception is swallowed here.
        try{
            unregisterReceiver(networkStateReceiver)
        }catch (e:Exception){}
    }

    override fun onPause() {
        super.onPause()
        try{
            unregisterReceiver(networkStateReceiver)
        }catch (e:Exception){}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be set before setContentView for the inflated views to use it.
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            this.setTheme(R.style.TSTheme_EmtusaAsyncPay)
        }
        setContentView(R.layout.activity_ts_login)
        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen),findViewById(R.id.TS_CLLogin))

        // Adds the server error text view to the root layout and shows it straight away if the app
        // already marked the server as not responding.
        TS_Util.AgregarTxtViewErrorServidor(applicationContext,findViewById(R.id.TS_CLLogin))
        if(TS_GlobalAplication.servidorSinResponder){
            TS_Util.MostrarErrorServidor()
        }

        // Binds the lateinit views. It has to run before the branding block and the remembered
        // credentials below, because both touch those views.
        InicializarVariables()

        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            imgFondoApp.setImageResource(R.drawable.fondoemtusa)
            val textColor= resources.getColor(R.color.TS_emtAzul)
            tlUsuario.editText!!.setTextColor(textColor)
            tlPass.editText!!.setTextColor(textColor)
            txtRegistro.setTextColor(textColor)
            txtOlvPass.setTextColor(textColor)
            txtTexto.setTextColor(textColor)

            imgLogo =findViewById(R.id.TS_imagenLogo)
            imgLogo.setImageResource(R.drawable.emtusalogo)
        }

        txtVersion.text = "v"+ TS_GlobalAplication.versionApp

        // Builds the encrypted preferences with a master key from the Android keystore. Preference
        // names use deterministic AES256-SIV so they can still be looked up, and values use
        // AES256-GCM.
        if(!TS_GlobalAplication.encryptedSharedPrefCreada){
            val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
            val mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
            TS_GlobalAplication.encryptedSharedPref = EncryptedSharedPreferences.create(
                "ShrPrefTcnss",
                mainKeyAlias,
                applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        // Fills the fields only when the remember box was stored as checked. The credentials
        // themselves are saved on every successful login, whatever the box says.
        if (TS_GlobalAplication.encryptedSharedPref.getBoolean("checkActivo",false)) {
            tlUsuario.editText!!.setText(TS_GlobalAplication.encryptedSharedPref.getString("usuario",""))
            tlPass.editText!!.setText(TS_GlobalAplication.encryptedSharedPref.getString("pass",""))
            txtCheckBox.isChecked = true
        }


        txtRegistro.setOnClickListener(View.OnClickListener {
            if(!TS_Util.EstaConexionActiva()){
                TS_Util.ProcesarError("Requiere de conexión para poder registrarse",null,supportFragmentManager,"DialogErrorLogin")
                return@OnClickListener
            }
            val intent: Intent = Intent(applicationContext, TS_TerminosCondiciones::class.java)
            nuevoRegistro=true
            resultLauncher.launch(intent)
        })

        // The validators short-circuit. If the username fails, the password is not validated, so
        // its field error and the password value are left unchanged.
        btnInicarSesion.setOnClickListener(View.OnClickListener {
            if (!ValidarUsuario() || !ValidarContrasena()) {
                return@OnClickListener
            }

            IniciarSesion()

        })

        txtOlvPass.setOnClickListener(View.OnClickListener {
            if(!TS_Util.EstaConexionActiva()){
                TS_Util.ProcesarError("Requiere de conexión para poder recuperar su contraseña",null,supportFragmentManager,"DialogErrorLogin")
                return@OnClickListener
            }
            val intent: Intent = Intent(applicationContext, TS_OlvideContrasena::class.java)
            startActivity(intent)
        })


        // Extras come from screens that send the user here, for example after registration. A
        // non-empty ErrorSesion replaces the passed credentials with the stored ones. Setting
        // isChecked in code does not fire the box's click listener, so checkActivo is not written
        // by this branch.
        val b = intent.extras
        if (b != null) {
            val usu = b.getString("usuario", "")
            val pass = b.getString("pass", "")
            val usuarioNuevo = b.getBoolean("registrado", false)

            tlUsuario.editText!!.setText(usu)
            tlPass.editText!!.setText(pass)

            if(b.getString("ErrorSesion", "")!=""){
                val txt2=getString(R.string.TS_NoAutologin)
                TS_Util.lanzarDialog("Información",txt2, supportFragmentManager, "DialogFalloSesion")

                tlUsuario.editText!!.setText(TS_GlobalAplication.encryptedSharedPref.getString("usuario",""))
                tlPass.editText!!.setText(TS_GlobalAplication.encryptedSharedPref.getString("pass",""))
                txtCheckBox.isChecked = true

                TS_Util.MostrarErrorServidor()
            }

            if (usuarioNuevo) {
                val mensaje=getString(R.string.TS_UsuarioRegistrado)+"\n\n"+getString(R.string.TS_EnviadoEmail)
                TS_Util.lanzarDialog("Información",mensaje, supportFragmentManager, "DialogUsuarioRegistrado")
            }
        }

        // Reacts only to CONNECTIVITY_ACTION broadcasts. It redraws the offline banner with the
        // status read from the receiving context.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val connectivityStatusString = TS_Util.getConnectivityStatusString(context)
                if ((ConnectivityManager.CONNECTIVITY_ACTION == intent.action) ) {
                    TS_Util.DibujarEstadoConexion(txtSinConexion,connectivityStatusString)
                }
            }
        }


    }

    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as registerForActivityResult requires.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult (
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Registration result: the flag is cleared so that the next terms launch from
            // ContinuarLogin is treated as the terms flow.
            if(nuevoRegistro){
                nuevoRegistro=false
                val intent = Intent(applicationContext, TS_TipoCuentaActivity::class.java)
                startActivity(intent)
                return@registerForActivityResult
            }
            var data = result.data
            // Throws if the terms screen returns RESULT_OK without data or extras.
            val bnd = data!!.extras
            // A missing or non-boolean condiciones counts as not accepted, so accion keeps its
            // previous value.
            var aceptado:Boolean =bnd!!.get("condiciones") == true
            if(aceptado){
                accion="acepta"
            }
            var jsonRequest = JSONObject()
            jsonRequest.put("cla","usu")
            jsonRequest.put("ins","eula")
            jsonRequest.put("accion",accion)
            jsonRequest.put("usu", usuario)
            jsonRequest.put("clv", password)

            // The terms choice is sent together with the validated credentials, and the server's
            // reply is handled by AceptarEulaObtenido.
            TS_Util.realizarPeticionVolley(this,jsonRequest,::AceptarEulaObtenido,::AceptarEulaFallido,false)
        }else{
            // Any result other than RESULT_OK, such as leaving the terms screen with back, counts
            // as a refusal, and the button is enabled again.
            txtError.text=""
            TS_Util.ProcesarError("Acepte las condiciones y términos de uso para continuar",null,supportFragmentManager,"dialogErrorSesion")
            btnInicarSesion.isEnabled=true;
        }

    }

    /**
     * With no active network at all, only offline entry is possible. With a network,
     * LoginExcepcional is still tried first, because it asks TS_Util whether the connection is
     * active. When that check says no, the user enters with saved data and no request is sent.
     */
    fun IniciarSesion() {

        btnInicarSesion.isEnabled=false;

        var connectivityManager = applicationContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

        if(networkCapabilities==null){
            if(!LoginExcepcional()){
                val txt=getString(R.string.TS_NoConexion2)
                TS_Util.ProcesarError(txt,null,supportFragmentManager,"DialogSinInternet")
                btnInicarSesion.isEnabled=true;
                return
                        }
            goMainActivity()
            return
        }
        txtError.text="Cargando, Espere..."

        if(LoginExcepcional()){
            goMainActivity()
            return
        }
        RealizarVolleyObtenerUsuario()
    }

    fun RealizarVolleyObtenerUsuario() {
        // A locale of "sys_def" is sent to the server as "es".
        var idioma = TS_Util.getPreferredLocale(this)
        if(idioma=="sys_def"){
            idioma="es"
        }

        var jsonRequest = JSONObject()
        jsonRequest.put("cla","app")
        jsonRequest.put("ins","log")
        jsonRequest.put("tipo","lgi")
        jsonRequest.put("obj","loginapp")

        jsonRequest.put("clv", password)
        jsonRequest.put("usu", usuario)
        jsonRequest.put("idi", idioma)

        // Device data goes in the request only when it differs from the last stored copy. The new
        // copy is committed before the request is sent, so a failed request does not resend it
        // next time.
        var datos = TS_Util.getDeviceData(this.applicationContext)
        if(datos!= TS_GlobalAplication.encryptedSharedPref.getString("DatosDispositivo","")){
            jsonRequest.put("infosys", datos)
            TS_GlobalAplication.encryptedSharedPref.edit().putString("DatosDispositivo",datos).commit()
        }
        TS_Util.realizarPeticionVolley(this,jsonRequest,::VolleyObtenerUsuarioObtenido,::VolleyObtenerUsuarioFallido,false)
    }

    /**
     * Parses the login reply. If it is OK, it builds the session from "ses", caches the user,
     * profile hash, timestamp and server settings under the session key, and then either refreshes
     * the profile or continues.
     */
    fun VolleyObtenerUsuarioObtenido(response:String) {
        val respuestaJSON = JSONObject(response)
        if(TS_Util.EsRespuestaOk(respuestaJSON)){
            tlUsuario.error=null
            tlUsuario.isErrorEnabled=false
            tlPass.error=null
            tlPass.isErrorEnabled=false
            login =Login(respuestaJSON.getInt("ses"), usuario, password)
            // A missing nfclog is treated as 1.
            TS_GlobalAplication.enviarLog=respuestaJSON.optInt("nfclog",1)

            //Setear key y guardar datos del login la sesion
            key=login.key
            TS_GlobalAplication.credencialesLogin=login;

            var hashPerfil=TS_Util.GetHash(TS_GlobalAplication.credencialesLogin!!.key)

            var usuario=TS_Util.GetUsuario(respuestaJSON)

            val defaultShrPref=TS_GlobalAplication.encryptedSharedPref

            // These entries are committed synchronously so that they exist before the next screen
            // reads them. LoginExcepcional looks up "usr" followed by the hash of user%password,
            // so offline entry finds this user record only when Login's key equals that hash.
            defaultShrPref.edit()
                .putString("login", Gson().toJson(login))
                .putString("desses"+key,respuestaJSON.getString("desses"))
                .putString("usr"+key, Gson().toJson(usuario))
                .putLong("milis"+key,System.currentTimeMillis())
                .putString("hash"+key,hashPerfil)
                .commit()

            TS_GlobalAplication.usuarioActual=usuario
            TS_GlobalAplication.entradaExcepcional=false

            // The typed username and password are saved on every successful login. The remember
            // box only controls whether they are shown again on the next start.
            val editor: SharedPreferences.Editor = defaultShrPref.edit()
            val editor2 = editor.putString("usuario", tlUsuario.editText!!.text.toString())
            editor2.putString("pass", tlPass.editText!!.text.toString()).apply()

            //OBTENER TIPO PROTOCOLO
            val protDefecto=respuestaJSON.optInt("nfclen",245)
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putInt("protSeleccionado"+TS_GlobalAplication.credencialesLogin!!.key,protDefecto).apply()

            // Stored as "X" when the reply has no tknext.
            val fechaUltimoToken=respuestaJSON.optString("tknext","X")
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putString("tknext"+TS_GlobalAplication.credencialesLogin!!.key,fechaUltimoToken).apply()

            // The first login under a key finds "" as the stored value, so the profile is always
            // fetched then. After that it is fetched only when the server sends a different
            // hashid.
            val hashidNuevo=respuestaJSON.getString("hashid")
            val hashidActual=TS_GlobalAplication.encryptedSharedPref.getString("hashid"+TS_GlobalAplication.credencialesLogin!!.key,"")

            // Must be set before ContinuarLogin runs, whether it is reached directly or later from
            // the profile reply.
            aceptarEula=respuestaJSON.getString("aceptareula")=="SI"
            if(hashidActual!=hashidNuevo){
                TS_GlobalAplication.encryptedSharedPref.edit()
                    .putString("hashid"+TS_GlobalAplication.credencialesLogin!!.key,hashidNuevo).apply()
                ObtenerDatosUsuario()
            }else{
                ContinuarLogin()
            }

            // Runs right after the profile fetch or navigation has been started. It clears the
            // per-key debug flag whenever the user's profile does not allow debugging.
            if(!TS_Util.PuedeDebug(usuario.perfil)){
                TS_GlobalAplication.encryptedSharedPref.edit().putBoolean("debug"+TS_GlobalAplication.credencialesLogin!!.key,false).commit()
            }

        }else{

            // Uses the server's error text when there is one, otherwise the fixed message, and
            // shows it in txtError as well.
            val txt=TS_Util.ControlarDescerr(respuestaJSON,"Usuario o Contraseña Incorrecta.")
            TS_Util.ProcesarError(txt,txtError,supportFragmentManager,"DialogErrorLogin")
            btnInicarSesion.isEnabled=true
        }
    }

    /**
     * If the alternate server was in use, it switches back to server 1 for later requests. It then
     * tries offline entry whatever the connection state, because the server could not be reached.
     */
    fun VolleyObtenerUsuarioFallido(ex: Exception) {
        val txtServ= TS_GlobalAplication.encryptedSharedPref.getBoolean("serv2",false)
        if (txtServ) { //En uso del servidor alternativo
            txtError.text="Servidor 2 detenido, cambiado a uso de servidor 1"
            TS_GlobalAplication.encryptedSharedPref.edit().putBoolean("serv2", false).commit()
        }

        btnInicarSesion.isEnabled=true;

        if(LoginExcepcional(true)){
            goMainActivity()
            return
        }

        val txt="Error al iniciar sesión, no hay conexión con la Central"
        TS_Util.ProcesarError(txt,null,supportFragmentManager,"DialogErrorLogin")
    }

    /**
     * The profile request carries no user fields, and both of its handlers are defined here.
     */
    fun ObtenerDatosUsuario() {
        if(!TS_Util.EstaConexionActiva()){
            TS_Util.ProcesarError("Sin Conexión: No se pudieron obtener los datos de usuario",null,supportFragmentManager,"DialogErrorLogin")
            return
        }
        var jsonRequest = JSONObject()
        jsonRequest.put("cla","usu")
        jsonRequest.put("ins","lee")
        jsonRequest.put("imag","foto")

        TS_Util.realizarPeticionVolley(applicationContext,jsonRequest,::VolleyDatosUsuarioObtenido,::VolleyDatosUsuarioFallido)


    }

    fun VolleyDatosUsuarioObtenido(response:String){
        // Turns a null docid into an empty string before parsing, so the profile gets "". This
        // only matches the exact text "docid":null followed by a comma, with no spaces.
        val newresponse=response.replace("\"docid\":null,","\"docid\":\"\",")
        val respuestaJSON = JSONObject(newresponse)
        if(TS_Util.EsRespuestaOk(respuestaJSON)){
            var perfil=Gson().fromJson(newresponse, TS_Perfil::class.java)

            // The profile is stored as JSON under "perf" plus the session key, and then the login
            // carries on.
            TS_GlobalAplication.encryptedSharedPref.edit().putString("perf"+ TS_GlobalAplication.credencialesLogin!!.key,Gson().toJson(perfil)).commit()

            ContinuarLogin()
        }else{

            // If the server refuses the profile request, the user can still enter with the saved
            // data from the last successful login.
            if(LoginExcepcional(true)){
                goMainActivity()
                return
            }

        val txt2=TS_Util.ControlarDescerr(respuestaJSON,"No se pudieron obtener los datos")
            TS_Util.ProcesarError(txt2,null,supportFragmentManager,"DialogErrorLogin")
            btnInicarSesion.isEnabled=true


        }
    }


     /**
      * Picks an error message by cause: no connection, server marked unresponsive, or the
      * exception text. If offline entry then succeeds, the user enters anyway. Otherwise a second
      * dialog reports the failed sign-in.
      */
     fun VolleyDatosUsuarioFallido(ex: Exception) {

        if(!TS_Util.EstaConexionActiva()){
            TS_Util.ProcesarError("Sin Conexión: No se pudieron obtener los datos de usuario",null,supportFragmentManager,"DialogErrorLogin")
        }else if(TS_GlobalAplication.servidorSinResponder){

            TS_Util.ProcesarError("No se pudieron obtener los datos de usuario. (Posible causa: Sin conexión con el servidor)",null,supportFragmentManager,"DialogErrorLogin")
        }else{
            val txt="Error:"+ex.message
            TS_Util.ProcesarError(txt,null,supportFragmentManager,"DialogErrorLogin")
        }

        btnInicarSesion.isEnabled=true;

        if(LoginExcepcional(true)){
            goMainActivity()
            return
        }

        val txt="Error al iniciar sesión, no hay conexión con la Central"
        TS_Util.ProcesarError(txt,null,supportFragmentManager,"DialogErrorLogin")
    }

    //Con los datos del usuario al día: aceptar los términos si el servidor lo pide, o entrar
    fun ContinuarLogin() {
        // The button stays disabled while the terms screen is open. The launcher callback or the
        // terms reply enables it again.
        if(aceptarEula){
            val intent: Intent = Intent(applicationContext, TS_TerminosCondiciones::class.java)
            resultLauncher.launch(intent)
        }else{
            goMainActivity()
            btnInicarSesion.isEnabled=true;
            txtError.text=""
        }
    }

    //Salir del módulo: volver a la pantalla de la app que lo abrió
    override fun onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the return activity to the
        // front instead of stacking a new one.
        if(TS_SplashScreenActivity.activityRetorno!=""){
            val intent = Intent()
            intent.setClassName(this, TS_SplashScreenActivity.activityRetorno)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        finish()
    }

    /**
     * Clears the closed-session flag and the TS_Util session state, then finishes this screen so
     * that back from the main activity does not return to login.
     */
    fun goMainActivity() {
        TS_GlobalAplication.encryptedSharedPref.edit().putBoolean("sesionCerrada", false).apply()

        TS_Util.LimpiarSession()
        btnInicarSesion.isEnabled=true;
        val intent = Intent(applicationContext, TS_MainActivity::class.java)
        startActivity(intent)
        finish()
    }
    /**
     * The server confirmed the report. The user enters only if accion is "acepta", and any other
     * value keeps them on this screen with the terms message.
     */
    fun AceptarEulaObtenido(response: String) {
        val respuestaJSON = JSONObject(response)
        if(TS_Util.EsRespuestaOk(respuestaJSON)){
            if(accion=="acepta"){
                goMainActivity()
            }else{
                txtError.text=""
                TS_Util.ProcesarError("Acepte las condiciones y términos de uso para continuar",null,supportFragmentManager,"dialogErrorSesion")
                btnInicarSesion.isEnabled=true
            }

        }else{
            var txt = TS_Util.ControlarDescerr(respuestaJSON,getString(R.string.TS_ErrorAceptarTerminos))
            TS_Util.ProcesarError(txt,null,supportFragmentManager,"dialogErrorTerminos")
            btnInicarSesion.isEnabled=true

        }
    }

    /**
     * A network failure while reporting the terms choice shows the exception text and enables the
     * button again.
     */
    fun AceptarEulaFallido(ex: Exception) {

        TS_Util.ProcesarError("Error al iniciar sesión:"+ex.message,null,supportFragmentManager,"dialogErrorSesion")
        btnInicarSesion.isEnabled=true;
    }

    /**
     * usuario is updated before the checks, so it holds the trimmed text even when the check
     * fails. Sixteen characters pass, and seventeen are rejected.
     */
    fun ValidarUsuario():Boolean {
        var texto:String = tlUsuario.editText!!.text.toString().trim()
        usuario = texto;
        if(texto.isEmpty()){
            tlUsuario.error="Campo obligatorio"
            return false
        }

        if(texto.length>16){
            tlUsuario.error="Nombre de usuario supera 16 caracteres"
            return  false
        }

        tlUsuario.error=null
        tlUsuario.isErrorEnabled=false
        return true
    }
    /**
     * Only emptiness is checked. The trimmed text is stored in password either way.
     */
    fun ValidarContrasena():Boolean {
        var texto:String = tlPass.editText!!.text.toString().trim()
        password = texto
        if(texto.isEmpty()){
            tlPass.error="Campo obligatorio"
            return false
        }
        tlPass.error=null
        tlPass.isErrorEnabled=false
        return true
    }

    fun InicializarVariables() {

        imgFondoApp=findViewById(R.id.TS_imgLogin)
        txtTexto=findViewById(R.id.TS_txtInicioMensaje)
        tlUsuario=findViewById(R.id.TS_tlLoginUsu)
        tlPass=findViewById(R.id.TS_tlLoginPass)
        txtError=findViewById(R.id.TS_txtLoginError)
        btnInicarSesion=findViewById(R.id.TS_btnInicioSesion)
        txtCheckBox=findViewById(R.id.TS_chkLoginRecordar)
        txtRegistro=findViewById(R.id.TS_txtLoginNuevo)
        // Adds underlining to the existing paint flags so that the link looks clickable without
        // losing other flags.
        txtRegistro.setPaintFlags(txtRegistro.paintFlags or Paint.UNDERLINE_TEXT_FLAG);
        txtVersion=findViewById(R.id.TS_loginVersion)
        txtOlvPass=findViewById(R.id.TS_btnOlvidePass)
        txtOlvPass.setPaintFlags(txtOlvPass.paintFlags or Paint.UNDERLINE_TEXT_FLAG);
        txtSinConexion=findViewById(R.id.TS_txtLoginSinConexion)
        // Each click, whether checking or unchecking, stores the box state and deletes the saved
        // credentials. They are written again on the next successful or offline login.
        txtCheckBox.setOnClickListener(View.OnClickListener {
            TS_GlobalAplication.encryptedSharedPref.edit().putBoolean("checkActivo",txtCheckBox.isChecked).apply()
            TS_GlobalAplication.encryptedSharedPref.edit().remove("usuario").remove("pass").apply()

        })
    }


    //Entrada sin servidor con los datos guardados del último login correcto
    fun LoginExcepcional(ignorarConexion:Boolean=false): Boolean {
        TS_Util.isWifiEnabled(applicationContext)
        TS_Util.isMobileDataEnabled(applicationContext)
        val conexion=TS_Util.EstaConexionActiva()

        // Offline entry is tried when there is no connection, or when a caller forces it after a
        // server failure.
        if(!conexion||ignorarConexion){
            // The cached user record is found by the hash of the typed user, a percent sign and
            // the password. If there is no record, the function returns false and nothing is
            // changed.
            val md5=TS_Util.GetHash(usuario+"%"+password)
            val val2=TS_GlobalAplication.encryptedSharedPref.getString("usr"+md5,"")
            if(val2!=""){
                TS_GlobalAplication.entradaExcepcional=true
                TS_GlobalAplication.usuarioActual=Gson().fromJson(val2, TS_Usuarios::class.java)
                var loginGuardado=TS_GlobalAplication.encryptedSharedPref.getString("login","")
                var loginLeido=Gson().fromJson(loginGuardado, Login::class.java)

                // The session id comes from the last saved login, while the credentials come from
                // the fields. The key that the new Login yields is then used to read the cached
                // balance, defaulting to 0, and the cached token.
                TS_GlobalAplication.credencialesLogin=Login(loginLeido!!.idSesion,usuario,password)
                TS_GlobalAplication.saldoUsuario=TS_GlobalAplication.encryptedSharedPref.getInt("saldo"+TS_GlobalAplication.credencialesLogin!!.key,0)
                val tkn=TS_GlobalAplication.encryptedSharedPref.getString("tkn"+TS_GlobalAplication.credencialesLogin!!.key,"").toString()
                TS_GlobalAplication.ultimoTokenSaldo = TS_TokenSaldo(tkn)

                //Cuando es login excepcional este es el login actual
                var ed =  TS_GlobalAplication.encryptedSharedPref.edit()
                ed.putString("usuario",usuario)
                ed.putString("pass",password)
                ed.putString("login",Gson().toJson(TS_GlobalAplication.credencialesLogin))
                ed.commit()
                return true
            }
        }
        return false
    }


}
