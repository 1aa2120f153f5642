/*
 * Shows a form that either registers a new user or changes the signed-in user's password, chosen
 * from the launching intent's extras. onCreate styles the screen, binds views through
 * InicializarVariables, then NuevoUsuario or EditarUsuario attaches a click handler that disables
 * its button and calls ValidarDatos. ValidarDatos checks the fields locally, builds a JSON request
 * and sends it with TS_Util.realizarPeticionVolley. The reply reaches ValidacionDatosObtenido,
 * ActualizacionDatosObtenido or ValidacionUsuarioFallido, and each of them re-enables a button. A
 * successful registration forwards the credentials to TS_DatosAdicionales, and a successful change
 * stores the new password and restarts at login.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_LoginActivity

import org.json.JSONObject

class TS_UsuarioNuevo : TS_BaseActivity() {
    /**
     * Set from the "editar" extra in EditarUsuario; when true the layout switches to
     * password-change mode.
     */
    var editar = false
    /**
     * Kept so ValidacionDatosObtenido can add the credentials to the same bundle and pass
     * everything on.
     */
    var extras: Bundle? = null

    private lateinit var btnSiguiente: Button
    private lateinit var btnActualizar: Button
    private lateinit var tlUsuario: TextInputLayout
    private lateinit var txtSubtitulo: TextView
    private lateinit var txtTitulo: TextView

    private lateinit var tlPass: TextInputLayout
    private lateinit var tlPassRepetir: TextInputLayout
    /**
     * Written by ValidarDatos before the request and read by ValidacionDatosObtenido when the
     * asynchronous reply arrives.
     */
    var usuario = ""
    var pass = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the inflated layout uses it.
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            setTheme(R.style.TSTheme_EmtusaAsyncPay)
        }
        setContentView(R.layout.ts_activity_nuevo_usuario)
        BarUtils.AjustarStatusBar(this,getColor(R.color.TS_CTdarkgreen),findViewById(R.id.main))
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            findViewById<ImageView>(R.id.TS_imagenLogo).setImageResource(R.drawable.emtusalogo)
            findViewById<ImageView>(R.id.TS_FondoApp).setImageResource(R.drawable.fondoemtusa)
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Must run before NuevoUsuario or EditarUsuario, because both touch lateinit views.
        InicializarVariables()

        extras = intent.getExtras()
        // The intent must carry extras. "Nuevo" true selects registration, and a false or missing
        // key goes to EditarUsuario.
        if(extras!!.getBoolean("Nuevo",false)){
            NuevoUsuario()
        }else{
            EditarUsuario()
        }
    }

    fun NuevoUsuario(){
        btnSiguiente.setOnClickListener {
            // Disabling the button blocks duplicate submits until a response handler turns it back
            // on.
            btnSiguiente.isEnabled = false
            ValidarDatos("Nuevo")
        }
    }
    fun EditarUsuario(){
        val extras = intent.getExtras()
        editar = extras!!.getBoolean("editar",false)
        if(editar){
            var usuario = TS_GlobalAplication.usuarioActual!!
            var login = TS_GlobalAplication.credencialesLogin!!

            // The username is prefilled from the stored login, then locked and hidden, so the
            // length check in ValidarDatos still runs on it.
            tlUsuario.editText!!.isEnabled = false
            tlUsuario.editText!!.setText(login.usuario)
            tlPass.editText!!.setText(login.pass)
            tlPassRepetir.editText!!.setText(login.pass)
            txtTitulo.text = "Cambiar Contraseña"
            btnActualizar.visibility = View.VISIBLE
            btnSiguiente.visibility = View.GONE
            txtSubtitulo.visibility = View.GONE
            tlUsuario.visibility = View.GONE
        }

        // This listener is attached even when "editar" is false, and it always sends "Editar"
        // mode.
        btnActualizar.setOnClickListener {
            btnActualizar.isEnabled = false
            ValidarDatos("Editar")
        }
    }

    /**
     * The checks run in order and stop at the first failure. For example, "usuario12" (9 chars)
     * passes, but a 9-char password fails the second check. Each failure re-enables both buttons,
     * since either one may have started the call.
     */
    fun ValidarDatos(modo: String){
        usuario = tlUsuario.editText!!.text.toString()
        pass = tlPass.editText!!.text.toString()
        var pass2 = tlPassRepetir.editText!!.text.toString()
        if(usuario.length < 8){
            tlUsuario.error = "El campo \"Usuario\" debe ser mayor o igual a 8 Caracteres"
            btnSiguiente.isEnabled = true
            btnActualizar.isEnabled = true
            return
        }
        if(pass.length < 10){
            tlPass.error = "El campo \"Contraseña\" debe ser mayor o igual a 10 Caracteres"
            btnSiguiente.isEnabled = true
            btnActualizar.isEnabled = true
            return
        }
        if (pass != pass2){
            TS_Util.ProcesarError("Las contraseñas no coinciden",null,supportFragmentManager, "DialogErrorLogin")
            btnSiguiente.isEnabled = true
            btnActualizar.isEnabled = true
            return
        }
        var idioma = TS_Util.getPreferredLocale(this)
        // The "sys_def" locale falls back to "es".
        if (idioma=="sys_def"){
            idioma = "es"
        }
        var dic = JSONObject()
        dic.put("cla","usu")
        dic.put("idi",idioma)
        dic.put("fuente","MAN")

        // Registration sends the username and password with acc "cre". An update sends only the
        // new password under "clvnue", with acc "act".
        if (modo=="Nuevo"){
            dic.put("ins","val")
            dic.put("usu",usuario.toString())
            dic.put("clv",pass.toString())
            dic.put("acc","cre")

            TS_Util.realizarPeticionVolley(
                this, dic, { ValidacionDatosObtenido(it) },
                { ValidacionUsuarioFallido(it) }, false
            )
        }else{
            dic.put("ins","act")
            dic.put("clvnue",pass.toString())
            dic.put("acc","act")

            TS_Util.realizarPeticionVolley(
                this, dic, { ActualizacionDatosObtenido(it) },
                { ValidacionUsuarioFallido(it) }, true
            )
        }



    }

    /**
     * On an OK reply, the lowercase key "nuevo" plus "Usuario" and "Pass" are added to the
     * original extras before TS_DatosAdicionales starts. Otherwise the error text comes from
     * ControlarDescerr, falling back to the given default.
     */
    fun ValidacionDatosObtenido(response: String){
        var json = JSONObject(response)
        val okResponse = TS_Util.EsRespuestaOk(json)
        if (okResponse) {

            var nuevoUsuario = Intent(applicationContext, TS_DatosAdicionales::class.java)
            extras!!.putBoolean("nuevo",true)
            extras!!.putString("Usuario",usuario)
            extras!!.putString("Pass",pass)
            nuevoUsuario.putExtras(extras!!)
            startActivity(nuevoUsuario)
        }else{
            var errorCode = TS_Util.ControlarDescerr(json,"Ha ocurrido un error al procesar su solicitud.")
            TS_Util.ProcesarError(errorCode,null, supportFragmentManager, "DialogErrorLogin")
        }
        // Re-enabled on both paths, because this activity stays open after forwarding.
        btnSiguiente.isEnabled = true
    }
    fun ActualizacionDatosObtenido(response: String){
        var json = JSONObject(response)
        val okResponse = TS_Util.EsRespuestaOk(json)
        if (okResponse) {
            Toast.makeText(applicationContext,"Contraseña Cambiada, inicie sesión de nuevo",Toast.LENGTH_LONG).show()
            // Mutates the shared login object in place, then stores it as Gson JSON under "login"
            // and drops "pass". commit writes synchronously, before the task is cleared.
            var log = TS_GlobalAplication.credencialesLogin!!
            log.pass = tlPass.editText?.text.toString()

            val editorPassCifrada = TS_GlobalAplication.encryptedSharedPref.edit()
            editorPassCifrada.putString("login", Gson().toJson(TS_GlobalAplication.credencialesLogin))
            editorPassCifrada.remove("pass")
            editorPassCifrada.commit()

            var intent = Intent(applicationContext, TS_LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the back stack, so the user must log in again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()

        }else{
            var errorCode = TS_Util.ControlarDescerr(json,"Ha ocurrido un error al procesar su solicitud, disculpe las molestias.")
            TS_Util.ProcesarError(errorCode,null, supportFragmentManager, "DialogErrorLogin")
        }
        btnActualizar.isEnabled = true
    }

    /**
     * Every request failure shows the same connection message, whatever the exception, and
     * restores both buttons.
     */
    fun ValidacionUsuarioFallido(ex: Exception){
        TS_Util.ProcesarError("Error al iniciar sesión, no hay conexión con la Central",null, supportFragmentManager, "DialogErrorLogin")
        btnActualizar.isEnabled = true
        btnSiguiente.isEnabled = true
    }

    fun InicializarVariables(){
        btnSiguiente = findViewById<Button>(R.id.TS_btnSiguiente)
        tlUsuario = findViewById<TextInputLayout>(R.id.TS_tlNuevoUsu)
        tlPass = findViewById<TextInputLayout>(R.id.TS_tlNuevoPass)
        tlPassRepetir = findViewById<TextInputLayout>(R.id.TS_tlNuevoPass2)
        txtTitulo =  findViewById<TextView>(R.id.TS_txtNuevoMensaje)
        txtSubtitulo =  findViewById<TextView>(R.id.TS_txtTipo1)

        btnActualizar = findViewById<Button>(R.id.TS_btnActualizar)
    }
}
