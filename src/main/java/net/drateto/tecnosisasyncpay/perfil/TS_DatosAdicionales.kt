/*
 * Collects a mobile phone number and an email on a contact-details screen and sends them to the
 * server, either while creating a user or as an update to the current profile. onCreate applies
 * the theme, binds the views and picks the mode from the "nuevo" intent extra. Both modes go
 * through ValidarDatos, which checks the fields, builds a JSON request and passes it to
 * TS_Util.realizarPeticionVolley with a mode-specific success callback and a shared failure
 * callback. The intent's extras bundle is kept as state: it supplies the credentials used for
 * creation and is forwarded to the next screen.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Context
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

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

import org.json.JSONObject

class TS_DatosAdicionales : TS_BaseActivity() {
    private lateinit var btnSiguiente: Button
    private lateinit var btnActualizar: Button
    private lateinit var tlEmail: TextInputLayout
    private lateinit var tlTelefono: TextInputLayout
    private lateinit var txtTitulo: TextView
    private lateinit var txtSubtitulo: TextView
    var extras: Bundle? = null
    var email: String = ""
    var telefono: String = ""
    var editar: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val modeloApp = TS_GlobalAplication.modeloApp
        // setTheme is called before setContentView so the theme is in place when the layout's
        // views are inflated.
        if (modeloApp == "EMTUSA") {
            setTheme(R.style.TSTheme_EmtusaAsyncPay)
        }

        setContentView(R.layout.ts_activity_datos_adicionales)

        val STATUS_COLOR = getColor(R.color.TS_CTdarkgreen)
        val parentLayout = findViewById<View>(R.id.main)

        BarUtils.AjustarStatusBar(this, STATUS_COLOR, parentLayout)

        if (modeloApp == "EMTUSA") {
            val ivFondo: ImageView = findViewById(R.id.TS_FondoApp);
            val ivLogo: ImageView = findViewById(R.id.TS_imagenLogo);
            ivLogo.setImageResource(R.drawable.emtusalogo);
            ivFondo.setImageResource(R.drawable.fondoemtusa);
        }

        // Pads the root view by the system bar insets so the content is not drawn under the status
        // or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)

            insets
        }
        // This must run before either mode method, because both touch lateinit views and would
        // throw UninitializedPropertyAccessException otherwise.
        InicializarVariables()
        extras = intent.extras
        // A missing "nuevo" key reads as false and leads to the edit path, while a missing extras
        // bundle throws at the !!.
        if (extras!!.getBoolean("nuevo")) {
            NuevosDatosAdicionales()
        } else {
            EditarDatosAdicionales()
        }
    }

    fun NuevosDatosAdicionales() {
        btnSiguiente.setOnClickListener {
            ValidarDatos("Nuevo")
        }
    }

    fun EditarDatosAdicionales() {
        // The form is prefilled and the update button shown only when "editar" is true, but the
        // update listener is attached in either case.
        editar = intent.extras!!.getBoolean("editar", false)
        if (editar) {
            // The edit path requires a current profile to be set, since the !! throws otherwise.
            val perfil = TS_GlobalAplication.perfilActual!!
            tlTelefono.editText!!.setText(perfil.tel)
            tlEmail.editText!!.setText(perfil.email)
            txtTitulo.text = "Editar Datos Contacto"
            btnActualizar.visibility = View.VISIBLE
            btnSiguiente.visibility = View.GONE
            txtSubtitulo.visibility = View.GONE
        }
        btnActualizar.setOnClickListener {
            ValidarDatos("Editar")
        }
    }

    /**
     * Both checks run before returning, so an empty email together with the phone "12345" shows
     * both field errors at once and sends no request.
     */
    fun ValidarDatos(modo: String) {
        telefono = tlTelefono.editText!!.text.toString()
        email = tlEmail.editText!!.text.toString()
        var error = false
        if (email == "") {
            tlEmail.setError("El campo \"Email\" es obligatorio")
            error = true
        }
        // The check counts characters, not digits, so "123 45 67" (9 characters) passes.
        if (telefono.length < 9) {
            tlTelefono.setError("El campo \"Teléfono Móvil\" debe ser mayor o igual a 9 Caracteres")
            error = true
        }
        if (error) {
            return
        }
        val context: Context = this
        var idioma = TS_Util.getPreferredLocale(context)
        // The "sys_def" value is replaced with "es" so the request always carries a concrete
        // language code.
        if (idioma == "sys_def") {
            idioma = "es"
        }
        val data = JSONObject()
        data.put("cla", "usu")
        data.put("idi", idioma)
        data.put("tel", telefono)
        data.put("email", email)
        data.put("fuente", "MAN")
        // Creation takes the username and password from the extras "Usuario" and "Pass", and edit
        // mode sends no credentials.
        if (modo == "Nuevo") {
            data.put("ins", "val")
            data.put("usu", extras!!.getString("Usuario").toString())
            data.put("clv", extras!!.getString("Pass").toString())
            data.put("acc", "cre")
            TS_Util.realizarPeticionVolley(context, data, this::ValidacionDatosObtenido, this::ValidacionUsuarioFallido, false)
        } else {
            data.put("ins", "act")
            data.put("acc", "act")
            TS_Util.realizarPeticionVolley(context, data, this::ActualizacionDatosObtenido, this::ValidacionUsuarioFallido, true)
        }
    }

    fun ValidacionDatosObtenido(response: String) {
        val jsonResponse = JSONObject(response)
        if (TS_Util.EsRespuestaOk(jsonResponse)!!) {
            val loginIntent = Intent(applicationContext, TS_BonificacionesActivity::class.java)
            // The values are added to the same extras bundle, so the next screen receives the
            // original extras plus the contact data.
            extras!!.putString("telefono", telefono)
            extras!!.putString("email", email)
            loginIntent.putExtras(extras!!)
            startActivity(loginIntent)
        } else {
            // The server's error description is passed to ControlarDescerr together with a default
            // message, and the result is shown in a dialog.
            var errorString = TS_Util.ControlarDescerr(
                jsonResponse,
                "Usuario o Contraseña Incorrecta."
            )

            TS_Util.ProcesarError(errorString, null, supportFragmentManager, "DialogErrorLogin")
        }
    }

    fun ActualizacionDatosObtenido(response: String) {
        val jsonResponse = JSONObject(response)
        if (TS_Util.EsRespuestaOk(jsonResponse)!!) {
            Toast.makeText(applicationContext, "Datos Modificados Correctamente", Toast.LENGTH_LONG)
                .show()
            // On success the screen closes and returns to the one that opened it.
            finish()
        } else {
            var errorString = TS_Util.ControlarDescerr(
                jsonResponse,
                "Ha ocurrido un error al procesar su solicitud, disculpe las molestias."
            )

            TS_Util.ProcesarError(errorString, null, supportFragmentManager, "DialogErrorLogin")
        }
    }

    /**
     * Network or request failures from both modes end up here and show the exception message in
     * the same dialog.
     */
    fun ValidacionUsuarioFallido(ex: Exception) {
        TS_Util.ProcesarError(ex.message.toString(), null, supportFragmentManager, "DialogErrorLogin")
    }

    /**
     * Binds the views used by the other methods.
     */
    fun InicializarVariables() {
        btnSiguiente = findViewById(R.id.TS_btnSiguiente)
        tlEmail = findViewById(R.id.TS_tlNuevoEmail)
        tlTelefono = findViewById(R.id.TS_tlNuevoTelefono)
        txtTitulo = findViewById(R.id.TS_txtNuevoMensaje)
        txtSubtitulo = findViewById(R.id.TS_txtTipo1)
        btnActualizar = findViewById(R.id.TS_btnActualizar)
    }
}
