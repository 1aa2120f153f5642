/*
 * Handles a password reset request: the user and email fields are read and checked for blanks,
 * then sent as a JSON request through TS_Util.realizarPeticionVolley, and the outcome is shown in
 * TS_MensajesActivity. onCreate must call InicializarVariables before the click listener can fire,
 * because every handler uses the lateinit views it binds. The send button is disabled on click. It
 * is re-enabled only when validation fails or the request fails, so a second tap cannot send a
 * duplicate request while one is in flight.
 */
package net.drateto.tecnosisasyncpay

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputLayout

import net.drateto.tecnosisasyncpay.Objects.TS_Util

import org.json.JSONObject

class TS_OlvideContrasena : AppCompatActivity() {

    lateinit var txtUsuario : TextInputLayout
    lateinit var txtEmail : TextInputLayout
    lateinit var btnEnviar : Button
    lateinit var txtError : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_olvide_contrasena)
        InicializarVariables()
        btnEnviar.setOnClickListener {
            // Disabled before sending so repeated taps cannot queue duplicate requests; the
            // failure paths below turn it back on.
            btnEnviar.isEnabled = false
            EnviarPeticionPass()
        }
    }
    fun EnviarPeticionPass() {
        val usuario = txtUsuario.editText!!.text.toString().trim()
        val email = txtEmail.editText!!.text.toString().trim()
        // Both values are trimmed first, so a field holding only spaces counts as empty and no
        // request is sent.
        if (usuario == "" || email == ""){
            txtError.text = getString(R.string.TS_RelleneObligatorios)
            btnEnviar.isEnabled = true
            return
        }
        var idioma = TS_Util.getPreferredLocale(this)
        // The "sys_def" preference value is replaced by "es", so the server always receives a
        // concrete language code.
        if (idioma == "sys_def") idioma = "es"
        val json = JSONObject()
        json.put("cla","app")
        json.put("ins","log")
        json.put("tipo","res")
        json.put("usu",usuario)
        json.put("email",email)
        json.put("idi",idioma)
        TS_Util.realizarPeticionVolley(this,json , this::VolleyPeticionPassObtenido, this::VolleyPeticionPassFallido, false)
    }
    /**
     * Every parsed server reply opens the message screen with redir set to "login", and the button
     * stays disabled here because the user moves on to that screen.
     */
    fun VolleyPeticionPassObtenido(respuesta: String){
        val jresultado = JSONObject(respuesta.toString())
        if (TS_Util.EsRespuestaOk(jresultado)) {
            val msj = jresultado.getString("msj")
            val intent = Intent(applicationContext,TS_MensajesActivity::class.java)
            intent.putExtra("titulo","Mensaje Enviado")
            intent.putExtra("mensaje",msj)
            intent.putExtra("redir","login")
            startActivity(intent)
            return
        }
        // When the response is not OK, the text comes from TS_Util.ControlarDescerr with the given
        // fallback string, and the same screen opens with a not-sent title.
        val msj = TS_Util.ControlarDescerr(jresultado,"Usuario o Contraseña Incorrecta.")
        val intent = Intent(applicationContext,TS_MensajesActivity::class.java)
        intent.putExtra("titulo","Mensaje No Enviado")
        intent.putExtra("mensaje",msj)
        intent.putExtra("redir","login")
        startActivity(intent)
        return
    }
    /**
     * Transport failures re-enable the button and pass the exception message, which may be null,
     * to the message screen.
     */
    fun VolleyPeticionPassFallido(error : Exception){
        btnEnviar.isEnabled = true
        val intent = Intent(applicationContext,TS_MensajesActivity::class.java)
        intent.putExtra("titulo","Mensaje No Enviado")
        intent.putExtra("mensaje",error.message)
        intent.putExtra("redir","login")
        startActivity(intent)
    }

    fun InicializarVariables() {
        txtUsuario = findViewById(R.id.TS_tlOlvPassUsuario)
        txtEmail = findViewById(R.id.TS_tlOlvPassEmail)
        btnEnviar = findViewById(R.id.TS_btnOlvPassEnviar)
        txtError = findViewById(R.id.TS_txtOlvPassError)
    }
}
