/*
 * Runs a single form screen for two jobs: creating a new account, and editing the current user's
 * data when the launch extras carry "editar" set to true. onCreate binds the views through
 * InicializarVariables, then wires the birth-date picker, the field listeners and the buttons.
 * With no extras at all, it opens the terms screen first. A single resultLauncher handles both the
 * terms result and the ID-scan result, telling them apart by the "DNIEscaneado" extra.
 * Registration goes ComprobarDatos → RegistrarUsuario → Volley callbacks, and editing goes
 * EditarUsuario → its callbacks, both sending JSON through TS_Util.realizarPeticionVolley. Shared
 * flags (datosModificados, fechaNacimiento, eulaAceptado, condicionesEmergencia) carry state
 * between the listeners, the launcher and the request builders.
 */
package net.drateto.tecnosisasyncpay.Leftovers

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_LoginActivity
import net.drateto.tecnosisasyncpay.TS_MensajesActivity
import net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones
import org.json.JSONObject

/**
 * The layout is activity_ts_registro. Every lateinit view below is assigned in
 * InicializarVariables, so that call must come before any listener or method that touches them.
 */
class TS_RegistroActivity : TS_BaseActivity() {

    //region Declaracion de las variables
    private lateinit var url: String

    private lateinit var btnRegistro: Button
    private lateinit var btnVolver: Button
    private lateinit var btnEditar: Button
    private lateinit var btnDNI: TextView
    private lateinit var btnFirma: TextView
    /**
     * Assigned at the end of onCreate. It is registered in onResume and unregistered in both
     * onPause and onDestroy.
     */
    var networkStateReceiver: BroadcastReceiver? = null
    /**
     * Comes from the "editar" launch extra. It switches the screen into edit mode and is the only
     * gate that lets CambioDeConexion call ObtenerDatosUsuario.
     */
    var editar: Boolean = false

    private lateinit var txtTitulo: TextView

    private lateinit var lblError: TextView
    private lateinit var imgLogo: ImageView

    private lateinit var txtSinConexion: TextView

    private lateinit var tlUsuario: TextInputLayout
    private lateinit var tlPass: TextInputLayout
    private lateinit var tlConfirmPass: TextInputLayout

    private lateinit var tlNombre: TextInputLayout
    private lateinit var tlApellidos: TextInputLayout
    private lateinit var spinnerSexo: AutoCompleteTextView
    private lateinit var tlDNINIF: TextInputLayout

    private lateinit var tlEmail: TextInputLayout
    private lateinit var tlTelefono: TextInputLayout
    private lateinit var tlFechaNac: TextInputLayout
    private lateinit var datePicker: MaterialDatePicker<Long>

    private lateinit var imgFondoApp: ImageView
    /**
     * Any user change sets this to true. While it is false, Volver leaves without asking and a
     * reconnection may reload server data. Once it is true, a reload is skipped so the server
     * values do not overwrite the user's edits.
     */
    private var datosModificados = false
    /**
     * Holds the date as yyyyMMdd, for example "19991231". It is filled only by the date picker or
     * by a DNI scan. While it is empty, both request builders leave out "fnac".
     */
    private var fechaNacimiento: String = ""
    /**
     * Only resultLauncher sets this, on a RESULT_OK that is not a scan result. ComprobarDatos
     * keeps sending the user to the terms screen until it becomes true.
     */
    private var eulaAceptado: Boolean = false
    /**
     * Sent as "eula" in both the registration and the edit requests. It holds "no" unless the
     * terms screen returned "condiciones" = true, in which case it becomes "si".
     */
    var condicionesEmergencia: String = "no"

    //region Init
    //************************************************************************************************************************************
    //region RegistrarReceiverEstadoInternet -> Registra el receiver y comprueba si hay conexion de red.
    fun RegistrarReceiver(receiver: BroadcastReceiver?, filter: IntentFilter) {
        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps but still lets system broadcasts
        // reach the receiver.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)

        // This status is used only if the Activity's own launching intent carries
        // CONNECTIVITY_ACTION. Later network changes arrive through networkStateReceiver.onReceive
        // instead.
        val conn = TS_Util.getConnectivityStatusString(applicationContext)
        //comprueba conexion de red
        val intent = intent
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            CambioDeConexion(conn)
        }
    }
    //endregion

    //region OnResume, OnPause, OnDestroy -> Metodos sobreescritos para controlar el receiver de estado de Internet
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registering on every resume pairs with the unregister in onPause, so the receiver is
        // never active while the screen is in the background.
        RegistrarReceiver(networkStateReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // By this point onPause has normally already unregistered the receiver. A second
        // unregisterReceiver then throws IllegalArgumentException, which is why the call is
        // wrapped and the exception ignored.
        try {
            unregisterReceiver(networkStateReceiver)
        } catch(ex: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(networkStateReceiver)
        } catch(ex: Exception) {

        }
    }
    //endregion

    //region Create
    //************************************************************************************************************************************
    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //region Distribucion
        //region AplicarEsquemaColor
        //************************************************************************************************************************************
        if(TS_GlobalAplication.modeloApp == "EMTUSA"){
            // The theme has to be applied before setContentView, otherwise views that are already
            // inflated keep the default style.
            setTheme(R.style.TSTheme_EmtusaAsyncPay)
        }
        //endregion

        setContentView(R.layout.activity_ts_registro)

        // Adds the server-error text view to the root layout on every create. It is shown straight
        // away only if the global flag already records an unresponsive server.
        TS_Util.AgregarTxtViewErrorServidor(applicationContext, findViewById(R.id.TS_CLRegistro))
        if(TS_GlobalAplication.servidorSinResponder) {
            TS_Util.MostrarErrorServidor()
        }
        //endregion

        //region InicializarVariables
        //************************************************************************************************************************************
        InicializarVariables()

        //endregion

        //region Adecuar Pantalla a Distribucion
        //************************************************************************************************************************************
        if (TS_GlobalAplication.modeloApp == "EMTUSA"){
            // For the "EMTUSA" model, the background, title and link colours and the logo are
            // swapped. The DNI-scan and signature links are also hidden, so neither of those flows
            // can start from this screen.
            imgFondoApp.setImageResource(R.drawable.fondoemtusa)
            txtTitulo.setTextColor(resources.getColor(R.color.TS_emtAzul))
            btnFirma.setTextColor(resources.getColor(R.color.TS_emtAzul))
            btnDNI.setTextColor(resources.getColor(R.color.TS_emtAzul))
            imgLogo = findViewById(R.id.TS_imagenLogo)
            imgLogo.setImageResource(R.drawable.emtusalogo)
            btnDNI.visibility = View.GONE
            btnFirma.visibility = View.GONE
        }
        //endregion

        //region InicializarCalendario
        //************************************************************************************************************************************
        datePicker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Selecciona Fecha")
            .build()

        // The default selection is the value StringDateToMilis gives for "20000101000000", plus
        // 86,400,000 ms (24·60·60·1000, which still fits in an Int). So the picker opens one day
        // later than that value.
        var fechaInicioLong: Long = TS_Util.StringDateToMilis("20000101000000")
        datePicker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Selecciona Fecha")
            .setSelection(fechaInicioLong + (24 * 60 * 60 * 1000)).build()

        // Tapping is handled with a touch listener because the field accepts no typing. Acting
        // only on ACTION_UP, and only when the picker is not already visible, prevents the dialog
        // from being shown twice.
        tlFechaNac.editText!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if(!datePicker.isVisible) {
                    datePicker.show(supportFragmentManager, "Material_Date_Picker")
                    datePicker.addOnPositiveButtonClickListener {
                        // Both formats use UTC because the picker's selection is a UTC-midnight
                        // millisecond value. For example, 946684800000 gives "01/01/2000" for
                        // display and "20000101" for fechaNacimiento. With a local zone west of
                        // UTC, the day would shift back by one.
                        val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                        fechaNacimiento = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                        tlFechaNac.editText!!.setText(date)
                        btnEditar.isEnabled = true
                        datosModificados = true
                    }

                }
            }
            // Returning false lets the EditText still handle the touch normally, such as focus
            // changes.
            false
        }
        //endregion

        spinnerSexo.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            // Any selection, or loss of selection, counts as a change: it enables Editar and marks
            // the form as modified.
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                btnEditar.isEnabled = true
                datosModificados = true
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {
                btnEditar.isEnabled = true
                datosModificados = true
            }
        }
        //region OnClicks
        //************************************************************************************************************************************
        tlFechaNac.editText!!.inputType = InputType.TYPE_NULL
        tlFechaNac.editText!!.keyListener = null
        val extras = intent.extras
        if (extras != null) {
            // If the Bundle is present but has no "editar" key, this reads false and the screen
            // stays in registration mode, and the terms screen is not opened either.
            var valor = extras.getBoolean("editar", false)
            editar = valor
            if (editar) {
                txtTitulo.text = getString(R.string.TS_MisDatos)
                // Edit mode requires the global current-user and login-credential objects to be
                // set. The !! throws if either of them is null.
                var datos = TS_GlobalAplication.usuarioActual!!
                var login = TS_GlobalAplication.credencialesLogin!!
                tlUsuario.editText!!.setText(login.usuario)
                tlUsuario.editText!!.isEnabled = false
                // The password is prefilled from the stored credentials, and the confirm field
                // gets the same value while hidden. This keeps the password != password2 check in
                // EditarUsuario passing until the user actually types a new password.
                tlPass.editText!!.setText(login.pass)
                tlConfirmPass.visibility = View.GONE
                tlConfirmPass.editText!!.setText(login.pass)
                // Editar stays disabled until some change enables it. The fields filled above were
                // set before any watcher existed, so they do not count as changes.
                btnEditar.isEnabled = false
                btnEditar.visibility = View.VISIBLE
                btnRegistro.visibility = View.GONE
                btnEditar.setOnClickListener {
                    // Disabling the button first blocks double submissions. Every return path in
                    // EditarUsuario and in both of its callbacks turns it back on.
                    btnEditar.isEnabled = false
                    EditarUsuario()
                }
                // Any edit to the password clears the confirm field and makes it visible, so a
                // changed password has to be typed again before EditarUsuario will accept it.
                tlPass.editText!!.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
                    override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
                        btnEditar.isEnabled = true
                        datosModificados = true
                        tlConfirmPass.editText!!.setText("")
                        tlConfirmPass.visibility = View.VISIBLE
                    }
                    override fun afterTextChanged(editable: Editable?) {}
                })
            }
        } else{
            // Registration path: the terms screen opens immediately. At this point the user field
            // is still empty, so the "usuario" extra is an empty string.
            RedirigirTerminosCondiciones(applicationContext)
        }

        //endregion

        btnRegistro.setOnClickListener { view ->
            btnRegistro.isEnabled = false
            // The button is disabled during validation. ComprobarDatos re-enables it on every
            // failure, and the Volley callbacks re-enable it after the request.
            ComprobarDatos(view)
        }

        btnVolver.setOnClickListener {
            // With nothing modified, the screen closes straight away. Otherwise the user must
            // confirm that they want to discard the changes.
            if(!datosModificados) {
                finish()
                return@setOnClickListener
            }

            // setCancelable(false) means the dialog can only be closed with one of its two
            // buttons, not with Back or an outside tap.
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Va a abandonar esta ventana sin guardar los cambios realizados. ¿Está seguro?")
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.TS_Aceptar)
                ) { dialog, id ->
                    finish()
                }
                .setNegativeButton(
                    getString(R.string.TS_Cancelar)
                ) { dialog, id ->
                    dialog.dismiss()
                }

            val alertDialog = builder.create()
            // The buttons are coloured in the show listener because getButton returns null until
            // the dialog has been shown.
            alertDialog.setOnShowListener { dialog ->
                val btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                btnPositive?.setTextColor(ContextCompat.getColor(applicationContext, R.color.TS_CTgreen));
                val btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                btnNegative?.setTextColor(ContextCompat.getColor(applicationContext, R.color.TS_gray));
            }
            alertDialog.show()
       }
       //endregion

        //region DEFINIR ESTADO DE INTERNET
        //************************************************************************************************************************************
        networkStateReceiver = object : BroadcastReceiver() {
            // This assumes the broadcast Intent is not null (the !! throws otherwise). The
            // connectivity status is read from the Context the broadcast supplies.
            override fun onReceive(context: Context?, intent: Intent?) {
                //comprueba conexion de red
                val conn = TS_Util.getConnectivityStatusString(context)
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent!!.action) {
                    CambioDeConexion(conn)
                }
            }
        }
        //endregion
    }

    //region Activar o Desactivar Conexion
    //************************************************************************************************************************************
    fun CambioDeConexion(status: Int) {
        // Redraws the no-connection banner for the given status before enabling or disabling the
        // form.
        TS_Util.DibujarEstadoConexion(txtSinConexion, status)
        // 0: sin conexion
        if (status == 0) {
            // With no network, every input field and the error label are disabled and a dialog is
            // shown. This happens in registration mode as well as edit mode.
            deshabilitarControles()
            TS_Util.ProcesarError("Para editar sus datos requiere conexión a internet.", null, supportFragmentManager, "DialogSinInternet")
        } else{
            habilitarControles()
            // This is the only place that calls ObtenerDatosUsuario. Only an unmodified edit form
            // is reloaded, so a reconnection never overwrites what the user has typed.
            if (editar && !datosModificados) {
                ObtenerDatosUsuario()
            }
        }
    }
    //endregion

    //region Redirections
    //************************************************************************************************************************************
    fun RedirigirTerminosCondiciones(context: Context) {
        // Sends the current username and "botonera" = true to the terms screen. Its answer comes
        // back through resultLauncher, not as a return value.
        val usuario = tlUsuario.editText!!.text.toString().trim()
        val intent = Intent(context, TS_TerminosCondiciones::class.java)
        intent.putExtra("usuario", usuario)
        intent.putExtra("botonera", true)
        resultLauncher.launch(intent)
    }
    //endregion

    //region ComprobarDatos
    //************************************************************************************************************************************
    fun ComprobarDatos(view: View) {
        // Clears the old messages on the six validated fields. The confirm-password and DNI
        // layouts are not cleared here.
        tlUsuario.error = ""
        tlPass.error = ""
        tlNombre.error = ""
        tlApellidos.error = ""
        tlTelefono.error = ""
        tlEmail.error = ""

        val usuario = tlUsuario.editText!!.text.toString().trim()
        val nombre = tlNombre.editText!!.text.toString().trim()
        val apellidos = tlApellidos.editText!!.text.toString().trim()
        val password = tlPass.editText!!.text.toString().trim()
        val password2 = tlConfirmPass.editText!!.text.toString().trim()
        val telefono = tlTelefono.editText!!.text.toString().trim()
        val email = tlEmail.editText!!.text.toString().trim()
        val DNI = tlDNINIF.editText!!.text.toString().trim()
        // Usuario, password, nombre, apellidos, telefono and email are required. DNI, sex and
        // birth date are optional. If any required value is empty after trimming, nothing is
        // validated and only the general "fill in required fields" label is shown.
        if (!(usuario == "" || password == "" || nombre == "" || apellidos == "" || telefono == "" || email == "")) {
            if("/^[a-zA-Z\\s]*$/".toRegex().containsMatchIn(nombre)) {
                setErrorCampos(tlNombre, "El campo \"Nombre\" no puede contener números")
                return
            }
            if("/^[a-zA-Z\\s]*$/".toRegex().containsMatchIn(apellidos)) {
                setErrorCampos(tlApellidos, "El campo \"Apellidos\" no puede contener números")
                return
            }
           // The checks run in a fixed order and stop at the first failure: name, surname, user
           // characters, user length, password characters, password length, password match, and
           // finally terms acceptance.
           if(!TS_Util.ContieneCaracteresValidos(usuario)){
               setErrorCampos(tlUsuario, "El usuario contiente caracteres invalidos.")
               return
           }
            // The minimum is 8 characters after trimming, so "juan1234" passes and "juan123" is
            // rejected.
            if(usuario.length < 8) {
                setErrorCampos(tlUsuario, getString(R.string.TS_usuariomenor))
                return
            }

            if(!TS_Util.ContieneCaracteresValidos(password)){
                setErrorCampos(tlPass, "La contraseña contiene caracteres invalidos.")
                return
            }
            // The minimum is 10 characters after trimming, so a 9-character password is rejected
            // with TS_passwordMenor.
            if(password.length < 10) {
                setErrorCampos(tlPass, getString(R.string.TS_passwordMenor))
                return
            }
            if (password != password2) {
                setErrorCampos(tlPass, getString(R.string.TS_PasswordCoinciden))
                return
            }
            // If the terms were not accepted yet, the terms screen opens instead of registering.
            // Accepting there only sets the flag, so the user has to press Registrar again.
            if (!eulaAceptado) {
                btnRegistro.isEnabled = true
                RedirigirTerminosCondiciones(applicationContext)
                return
            }
            RegistrarUsuario(view)
        } else{
            lblError.text = getString(R.string.TS_RelleneObligatorios)
            lblError.visibility = View.VISIBLE
            btnRegistro.isEnabled = true
        }
    }

    /**
     * Common failure path for ComprobarDatos: it marks the field, moves focus to it so the
     * keyboard appears, and unlocks Registrar.
     */
    fun setErrorCampos(view: TextInputLayout, texto: String){
        view.error = texto
        requestFocus(view)
        btnRegistro.isEnabled = true
    }
    //endregion

    //region Peticiones
    //************************************************************************************************************************************
    fun RegistrarUsuario(view: View) {
        // The values are read again from the fields instead of being passed in from
        // ComprobarDatos, so they match what the user saw when validation passed.
        val usuario = tlUsuario.editText!!.text.toString().trim()
        val nombre = tlNombre.editText!!.text.toString().trim()
        val apellidos = tlApellidos.editText!!.text.toString().trim()
        val password = tlPass.editText!!.text.toString().trim()
        val telefono = tlTelefono.editText!!.text.toString().trim()
        val email = tlEmail.editText!!.text.toString().trim()
        val DNI = tlDNINIF.editText!!.text.toString().trim()
        var json = JSONObject()
        // The "cla"/"ins" pair selects the server operation. ObtenerDatosUsuario uses "usu"/"lee"
        // and EditarUsuario uses "usu"/"act".
        json.put("cla", "cta")
        json.put("ins", "cre")
        json.put("creatit", 1)
        json.put("usu", usuario)
        json.put("clv", password)
        json.put("nom", nombre)
        // Each " / " is collapsed to a single space, so "García / López" is sent as "García
        // López". The edit request does the same.
        json.put("ape", apellidos.replace(" / ", " "))
        json.put("ses", 0)
        json.put("tel", telefono)
        json.put("email", email)
        json.put("eula", condicionesEmergencia)
        // The sex text shown in the dropdown is converted by GetLetraSexo before being sent.
        json.put("sexo", TS_Util.GetLetraSexo(spinnerSexo.text.toString()))
        if(fechaNacimiento != "") { json.put("fnac", fechaNacimiento) }
        json.put("docid", DNI)
        // This is the only request here that passes false as the last argument. The other two
        // calls use the parameter's default.
        TS_Util.realizarPeticionVolley(this, json, ::VolleyRegistrarUsuarioObtenido, ::VolleyRegistrarUsuarioFallido, false)
    }
    /**
     * The fields are read again at this point, so the saved credentials are whatever the fields
     * hold when the response arrives.
     */
    fun VolleyRegistrarUsuarioObtenido(response: String) {
        val usuario = tlUsuario.editText!!.text.toString().trim()
        val password = tlPass.editText!!.text.toString().trim()
        val respuesta = response.toString()
        var jsonObj = JSONObject(respuesta)
        val resOk = TS_Util.EsRespuestaOk(jsonObj)

        if (resOk) {
            // The credentials are written with commit, which is synchronous, so they are stored
            // before the login screen starts. NEW_TASK plus CLEAR_TASK then removes this screen
            // from the back stack.
            val editor = TS_GlobalAplication.encryptedSharedPref!!.edit()
            editor.putString("usuario", usuario)
            editor.putString("pass", password)
            editor.commit()

            val intent = Intent(applicationContext, TS_LoginActivity::class.java)
            intent.putExtra("usuario", usuario)
            intent.putExtra("pass", password)
            intent.putExtra("registrado", true)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            btnRegistro.isEnabled = true
            startActivity(intent)
        } else {
            // The server returns a message in "descerr" and a field code in "cpoerr". optString
            // gives "" for a missing key, which sends pintarError to the general label.
            var mensajeError = jsonObj.optString("descerr")
            var campo = jsonObj.optString("cpoerr")
            pintarError(mensajeError, campo)
            btnRegistro.isEnabled = true
        }
    }

    /**
     * Clears the six field errors, then maps the server's field code to its input. For example,
     * "tel" puts the message on Teléfono and focuses it. An empty or unknown code falls through to
     * lblError, which is never hidden after a field-specific match.
     */
    fun pintarError(error: String, campo: String){
        tlUsuario.error = ""
        tlPass.error =  ""
        tlNombre.error = ""
        tlApellidos.error = ""
        tlTelefono.error =  ""
        tlEmail.error =  ""

        when (campo) {
            "clv" -> {
                requestFocus(tlPass)
                tlPass.error = error
                return
            }

            "usu" -> {
                requestFocus(tlUsuario)
                tlUsuario.error = error
                return
            }

            "nom" -> {
                requestFocus(tlNombre)
                tlNombre.error = error
                return
            }

            "ape" -> {
                requestFocus(tlApellidos)
                tlApellidos.error = error
                return
            }

            "tel" -> {
                requestFocus(tlTelefono)
                tlTelefono.error = error
                return
            }

            "email" -> {
                requestFocus(tlEmail)
                tlEmail.error = error
                return
            }
        }

        lblError.text = error
        lblError.visibility =  View.VISIBLE
    }

    /**
     * Transport failures, as opposed to server-side rejections, get a fixed connection message and
     * unlock Registrar.
     */
    fun VolleyRegistrarUsuarioFallido(ex: Exception) {
        lblError.text = "Error de conexión, revise su conexión a internet"
        lblError.visibility =  View.VISIBLE
        btnRegistro.isEnabled = true
    }
//endregion

    //region Editar Usuario
    //************************************************************************************************************************************
    fun ObtenerDatosUsuario() {
        // Stops before making the request if there is no active connection, and reports it in a
        // dialog tagged "DialogErrorLogin".
        if(!TS_Util.EstaConexionActiva()) {
            TS_Util.ProcesarError("Sin Conexión: No se pudieron obtener los datos de usuario", null, supportFragmentManager, "DialogErrorLogin")
            return
        }

        //region Obtener Datos
        //************************************************************************************************************************************
        var json = JSONObject()
        json.put("cla", "usu")
        json.put("ins", "lee")

        TS_Util.realizarPeticionVolley(this@TS_RegistroActivity, json, ::VolleyDatosUsuarioObtenido, ::VolleyDatosUsuarioFallido)
    }

    fun VolleyDatosUsuarioObtenido(response: String){
        // A literal "docid":null, is rewritten to an empty string, because getString on a JSON
        // null returns the text "null". The match only works when docid is followed by a comma and
        // has no extra spacing.
        val respuestaString =
            response.replace(
                "\"docid\":null,",
                "\"docid\":\"\","
            )
        var jObj = JSONObject(respuestaString)
        val login = TS_Util.EsRespuestaOk(jObj)
        if (login) {
            // getString throws JSONException if any of these keys is missing from a successful
            // response.
            tlEmail.editText!!.setText(jObj.getString("email"))
            tlTelefono.editText!!.setText(jObj.getString("tel"))
            tlNombre.editText!!.setText(jObj.getString("nom"))
            tlApellidos.editText!!.setText(jObj.getString("ape"))
            tlDNINIF.editText!!.setText(jObj.getString("docid"))
            // The watchers are attached only after the loaded values are in place, so filling the
            // form does not count as a user change.
            var chTl = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(str: CharSequence?, start: Int, before: Int, count: Int) {
                    btnEditar.isEnabled = true
                    datosModificados = true
                }
                override fun afterTextChanged(arg0: Editable?) {
                }
            }
            tlNombre.editText!!.addTextChangedListener(chTl)
            tlApellidos.editText!!.addTextChangedListener(chTl)
            tlTelefono.editText!!.addTextChangedListener(chTl)
            tlEmail.editText!!.addTextChangedListener(chTl)
            tlDNINIF.editText!!.addTextChangedListener(chTl)
            // Sex is applied only when the server sends a non-empty value. setText with filtering
            // off avoids popping up the dropdown, and setSelection moves the cursor to the end of
            // the text.
            if(jObj.optString("sexo","") != ""){
                val sexo = jObj.optString("sexo", "O")
                val sexoIndex = TS_Util.GetIndexSexo(applicationContext, sexo)
                spinnerSexo.setText(sexoIndex, false)
                spinnerSexo.setSelection(sexoIndex.length)
            }

            // fnac is read as yyyyMMdd. For example, "19851231" gives dia "31", mes "12", anio
            // "1985" and the display "31/12/1985". The picker is rebuilt with that day plus one
            // day, like the default. fechaNacimiento is not set here, so an unchanged date is left
            // out of the edit request.
            if(jObj.optString("fnac", "") != "") {
                val fechaServidor = jObj.getString("fnac")
                // The "null" check covers a JSON null that getString returned as text. A value
                // shorter than 8 characters would make substring throw.
                if (fechaServidor != "" && fechaServidor != "null") {
                    var dia = fechaServidor.substring(6, 8)
                    var mes = fechaServidor.substring(4, 6)
                    var anio = fechaServidor.substring(0, 4)
                    val fecha = "$dia/$mes/$anio"
                    val fechaLong = TS_Util.StringDateToMilis(fechaServidor + "000000")
                    datePicker =
                        MaterialDatePicker.Builder.datePicker()
                            .setTitleText("Selecciona Fecha")
                            .setSelection(fechaLong + (24 * 60 * 60 * 1000)).build()
                    tlFechaNac.editText!!.setText(fecha)
                }
            }
        }
        else {
            // Uses the server's error description when ControlarDescerr finds one, otherwise the
            // given fallback text.
            val mensaje = TS_Util.ControlarDescerr(
                jObj,
                "No se pudieron obtener los datos"
            )
            TS_Util.ProcesarError(mensaje, null, supportFragmentManager, "DialogErrorLogin")
        }
    }

    /**
     * Failures are reported at three levels: no local connection first, then the global
     * unresponsive-server flag, and otherwise the exception's own message.
     */
    fun VolleyDatosUsuarioFallido(ex: Exception) {
        if(!TS_Util.EstaConexionActiva()) {
            TS_Util.ProcesarError(
                "Sin Conexión: No se pudieron obtener los datos de usuario",
                null,
                supportFragmentManager,
                "DialogErrorLogin"
            )
            return
        }
        if(TS_GlobalAplication.servidorSinResponder){
            TS_Util.ProcesarError("No se pudieron obtener los datos de usuario. (Posible causa: Sin conexión con el servidor)"
                , null
                , supportFragmentManager
                , "DialogErrorLogin"
            )
            return
        }
        TS_Util.ProcesarError(
            "Error:" + ex.message,
            null,
            supportFragmentManager,
            "DialogErrorLogin"
        )
    }
    //endregion

    fun EditarUsuario() {
        // The click handler has already disabled Editar, so this early return turns it back on.
        if(!TS_Util.EstaConexionActiva()) {
            TS_Util.ProcesarError("Para editar sus datos requiere conexión a internet.", null, supportFragmentManager, "DialogSinInternet")
            lblError.text = "Conectesé a internet"
            lblError.visibility =  View.VISIBLE
            btnEditar.isEnabled = true
            return
        }

        tlUsuario.error = ""
        tlPass.error = ""
        tlNombre.error = ""
        tlApellidos.error = ""
        tlTelefono.error = ""
        tlEmail.error = ""

        val nombre = tlNombre.editText!!.text.toString().trim()
        val apellidos = tlApellidos.editText!!.text.toString().trim()
        val password = tlPass.editText!!.text.toString().trim()
        val telefono = tlTelefono.editText!!.text.toString().trim()
        val email = tlEmail.editText!!.text.toString().trim()
        val DNI = tlDNINIF.editText!!.text.toString().trim()
        val password2 = tlConfirmPass.editText!!.text.toString().trim()
        // In edit mode, password, nombre, telefono and email are required. Apellidos may be empty
        // here, unlike in registration, and the username is never sent.
        if (!(password == "" || nombre == "" || telefono == "" || email == "")) {
            // The phone length check exists only in edit mode. An 8-digit number such as
            // "61234567" is rejected, while 9 or more characters pass.
            if (telefono.length < 9) {
                tlTelefono.error = "El campo \"Teléfono Móvil\" debe ser mayor o igual a 9 Caracteres"
                requestFocus(tlTelefono)
                btnEditar.isEnabled = true
                return
            }
            if("/^[a-zA-Z\\s]*$/".toRegex().containsMatchIn(nombre)) {
                tlNombre.error = "El campo \"Nombre\" no puede contener números"
                requestFocus(tlNombre)
                btnEditar.isEnabled = true
                return
            }
            if("/^[a-zA-Z\\s]*$/".toRegex().containsMatchIn(apellidos)) {
                tlApellidos.error = "El campo \"Apellidos\" no puede contener números"
                requestFocus(tlApellidos)
                btnEditar.isEnabled = true
                return
            }
            // The length rule also applies to the stored password left unchanged. An account whose
            // current password is shorter than 10 characters therefore cannot save other edits
            // without changing it.
            if(password.length < 10) {
                tlPass.error = getString(R.string.TS_passwordMenor)
                requestFocus(tlPass)
                btnEditar.isEnabled = true
                return
            }
            if (password != password2) {
                tlPass.error = getString(R.string.TS_PasswordCoinciden)
                requestFocus(tlPass)
                btnEditar.isEnabled = true
                return
            }

            //region Editar Usuario
            //************************************************************************************************************************************
            var json = JSONObject()
            json.put("cla", "usu")
            json.put("ins", "act")
            json.put("nom", nombre)
            json.put("ape", apellidos.replace(" / ", " "))
            json.put("tel", telefono)
            json.put("email", email)
            json.put("eula", condicionesEmergencia)
            json.put("sexo", TS_Util.GetLetraSexo(spinnerSexo.text.toString()))
            if(fechaNacimiento != "") { json.put("fnac", fechaNacimiento) }
            json.put("docid", DNI)
            val login = TS_GlobalAplication.credencialesLogin!!
            // The new password goes in "clvnue" only when it differs from the stored login
            // password. Otherwise the server is not asked to change it.
            if (password != login.pass) {
                json.put("clvnue", password)
            }

            TS_Util.realizarPeticionVolley(this@TS_RegistroActivity, json, ::VolleyEditarUsuarioObtenido, ::VolleyEditarUsuarioFallido)
            //endregion
        } else{
            lblError.text = getString(R.string.TS_RelleneObligatorios)
            lblError.visibility =  View.VISIBLE
            btnEditar.isEnabled = true
        }
    }

    /**
     * The same pintarError mapping as registration is used for rejected edits, and Editar is
     * unlocked whichever way the response goes.
     */
    fun VolleyEditarUsuarioObtenido(response: String) {
        val respuesta = response.toString()
        var jsonObj = JSONObject(respuesta)
        val resOk = TS_Util.EsRespuestaOk(jsonObj)

        if (resOk) {
            // getString throws if the success response has no "msj" key.
            val mensaje = jsonObj.getString("msj")
            val login = TS_GlobalAplication.credencialesLogin!!

            // The session value is stored under "desses" plus login.key, together with the new
            // credentials. apply() writes them asynchronously.
            TS_GlobalAplication.encryptedSharedPref!!.edit()
                .putString("desses" + login.key, jsonObj.getString("desses"))
                .putString("usuario", tlUsuario.editText!!.text.toString())
                .putString("pass", tlPass.editText!!.text.toString()).apply()
            // The in-memory user and login objects are updated as well, so the rest of the app
            // sees the new name, surname and password without reloading.
            val datosUsuario =TS_GlobalAplication.usuarioActual!!
            datosUsuario.nom =  tlNombre.editText!!.text.toString()
            datosUsuario.ape =  tlApellidos.editText!!.text.toString()
            login.pass =  tlPass.editText!!.text.toString()

            val intent = Intent(
                applicationContext,
                TS_MensajesActivity::class.java
            )
            intent.putExtra(
                "titulo",
                "Datos Actualizados"
            )
            intent.putExtra("mensaje", mensaje)
            // The result screen opens on top of this one, and this screen is not finished.
            startActivity(intent)
        } else {
            var mensajeError = jsonObj.optString("descerr")
            var campo = jsonObj.optString("cpoerr")
            pintarError(mensajeError, campo)
        }

        btnEditar.isEnabled = true

    }

    /**
     * Transport failures during editing are shown on the message screen with the exception text,
     * not in a dialog.
     */
    fun VolleyEditarUsuarioFallido(ex: Exception) {
        val intent =
            Intent(
                applicationContext,
                TS_MensajesActivity::class.java
            )
        intent.putExtra(
            "titulo",
            "Error"
        )
        intent.putExtra(
            "mensaje",
            "No se pudo realizar el cambio de los datos del usuario. Error:" + ex.message
        )
        startActivity(intent)
        btnEditar.isEnabled = true

    }
    //endregion

    //region Util
    //************************************************************************************************************************************
    fun InicializarVariables(){
        url = TS_Util.getUrl(false)

        //Botones
        imgFondoApp = findViewById(R.id.TS_imgLogin)

        tlUsuario = findViewById(R.id.TS_tlNuevoUsu)

        tlNombre = findViewById(R.id.TS_tlNuevoNom)
        tlApellidos = findViewById(R.id.TS_tlNuevoApe)
        tlPass = findViewById(R.id.TS_tlNuevoPass)
        tlConfirmPass = findViewById(R.id.TS_tlNuevoPass2)
        tlTelefono = findViewById(R.id.TS_tlNuevoTelefono)
        tlEmail = findViewById(R.id.TS_tlNuevoEmail)
        tlDNINIF = findViewById(R.id.TS_tlNuevoDNINIF)
        tlFechaNac = findViewById(R.id.TS_tlFechaNac)

        btnRegistro = findViewById(R.id.TS_btnNuevoRegistro)
        btnVolver = findViewById(R.id.TS_btnNuevoRegistroVolver)
        lblError = findViewById(R.id.TS_txtNuevoError)

        txtTitulo = findViewById(R.id.TS_txtNuevoMensaje)


        spinnerSexo = findViewById(R.id.TS_spSexo)
        btnEditar = findViewById(R.id.TS_btnEditarRegistro)

        btnDNI =  findViewById(R.id.TS_btnDNI)
        // ORing in UNDERLINE_TEXT_FLAG adds an underline while keeping the text view's other paint
        // flags.
        btnDNI.paintFlags = btnDNI.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnFirma =  findViewById(R.id.TS_btnFirma)
        btnFirma.paintFlags = btnFirma.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // The dropdown options come from the TS_Sexo string array. The DNI-scan path and
        // GetIndexSexo write values into this same dropdown text.
        var _spinnerItems = applicationContext.resources.getStringArray(R.array.TS_Sexo)
        val adapter = ArrayAdapter(
            this,
            R.layout.ts_dropdown_item,
            _spinnerItems
        )
        spinnerSexo.setAdapter(adapter)
        spinnerSexo.adapter to 2

        // Tapping the dropdown counts as a modification even if the value does not change.
        spinnerSexo.setOnClickListener {
            btnEditar.isEnabled = true
            datosModificados = true
        }

        txtSinConexion = findViewById(R.id.TS_txtLoginSinConexion2)

        // The scan result comes back through the same launcher as the terms result. The launcher
        // tells them apart by the "DNIEscaneado" extra.
        btnDNI.setOnClickListener {
            val intentEscaneo = Intent(applicationContext, TS_DNIeActivity::class.java)
            resultLauncher.launch(intentEscaneo)
        }

        // The signature screen is started without waiting for a result, so nothing it does updates
        // this form.
        btnFirma.setOnClickListener {
            val intentFirma = Intent(applicationContext, TS_FirmarActivity::class.java)
            startActivity(intentFirma)
        }
    }

    private fun requestFocus(view: View) {
        // The keyboard is forced visible only when the view actually took focus, so every
        // validation error leaves the cursor in the field to fix.
        if (view.requestFocus()) {
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Locks every input used by the form, along with the error label, while there is no network.
     * The buttons stay enabled.
     */
    private fun deshabilitarControles (){
        tlNombre.isEnabled = false
        tlApellidos.isEnabled = false
        tlPass.isEnabled = false
        tlConfirmPass.isEnabled = false
        tlTelefono.isEnabled = false
        tlEmail.isEnabled = false
        tlDNINIF.isEnabled = false
        tlFechaNac.isEnabled = false
        lblError.isEnabled = false
        spinnerSexo.isEnabled = false
    }

    private fun habilitarControles (){
        tlNombre.isEnabled = true
        tlApellidos.isEnabled = true
        tlPass.isEnabled = true
        tlConfirmPass.isEnabled = true
        tlTelefono.isEnabled = true
        tlEmail.isEnabled = true
        tlDNINIF.isEnabled = true
        tlFechaNac.isEnabled = true
        lblError.isEnabled = true
        spinnerSexo.isEnabled = true
    }
    //endregion

    //region ResultLaunchers
//*******************************************************************************************************************************
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK){
            // On RESULT_OK this assumes the result has both data and extras. A missing
            // "DNIEscaneado" key reads as false, and the result is then handled as a terms result.
            if(result.data!!.extras!!.getBoolean("DNIEscaneado")) {
                var datosDNI = result.data!!.extras!!
                tlNombre.editText!!.setText(datosDNI.getString("Nombre", ""))
                tlApellidos.editText!!.setText(datosDNI.getString("Apellidos", ""))
                var fechaServidor = datosDNI.getString("FechaNac", "")
                val formatter = SimpleDateFormat("yyMMdd", Locale.ENGLISH)
                formatter.set2DigitYearStart(Calendar.getInstance().apply { add(Calendar.YEAR, -100) }.time)
                // The scan gives the birth date as "yyMMdd". The two-digit year resolves into the
                // last 100 years, so "991231" becomes 31/12/1999 and "050607" becomes 07/06/2005.
                val date: Date = formatter.parse(fechaServidor)
                // These formatters use the default locale and time zone, unlike the UTC formatting
                // in the date picker path. The display gets dd/MM/yyyy and fechaNacimiento gets
                // yyyyMMdd.
                var FechaAFormatear: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                var fechaEnFormato: String = FechaAFormatear.format(date)
                FechaAFormatear = SimpleDateFormat("yyyyMMdd")
                fechaNacimiento = FechaAFormatear.format(date)
                tlFechaNac.editText!!.setText(fechaEnFormato)
                // The scan's sex code "M" becomes "Masculino" and "F" becomes "Femenino". Any
                // other code is shown as it is, and a missing value becomes "Otro".
                var sexo = datosDNI.getString("Sexo", "Otro")
                if(sexo == "M"){
                    sexo = "Masculino"
                } else if(sexo == "F") {
                    sexo = "Femenino"
                }
                spinnerSexo.setText(sexo, false)
                spinnerSexo.setSelection(sexo.length)
                tlDNINIF.editText!!.setText(datosDNI.getString("DNI", ""))
                return@registerForActivityResult
            }

            var condiciones = result.data!!.extras!!
            // get() returns an untyped value, so only a stored Boolean true sets "si". Any other
            // successful terms result still marks the terms as accepted but keeps "no".
            if (condiciones.get("condiciones") == true) {
                condicionesEmergencia = "si"
                eulaAceptado = true
                return@registerForActivityResult
            }

            eulaAceptado = true
        } else{
            // On a non-OK result, a scan that reports "DNIEscaneado" closes this screen. With no
            // data, for example after backing out of the terms screen, !! throws, the exception is
            // swallowed, and the screen stays open.
            try {
                if (result.data!!.extras!!.getBoolean("DNIEscaneado")) {
                    finish()
                }
            }catch (ex: Exception){
            }
        }
    }
//endregion
}
