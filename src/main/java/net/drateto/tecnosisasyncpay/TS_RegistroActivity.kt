/*
 * Drives one screen for both creating an account and editing the signed-in user's data, chosen by
 * the "editar" extra of the launching intent. With no extras, the terms screen is launched first
 * through resultLauncher, and its answer sets the "eula" value later sent when the account is
 * created. When "editar" is true, the form is prefilled from TS_GlobalAplication and the rest of
 * the user data is requested once the connectivity receiver reports a connection. Button clicks
 * run local validation (ComprobarDatos or EditarUsuario), then build a JSONObject request for
 * TS_Util.realizarPeticionVolley, and the Volley* methods take each request's response string or
 * exception and update the form, the stored credentials or the next screen. The flag
 * datosModificados, set by every edit listener, decides both the confirmation on leaving and
 * whether a reconnection reloads the server data.
 */
package net.drateto.tecnosisasyncpay

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.perfil.TS_TerminosCondiciones
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TS_RegistroActivity : TS_BaseActivity() {
    private var url: String? = null

    /**
     * Set to true whenever the terms screen returns RESULT_OK, whether or not its conditions extra
     * was true.
     */
    private var eulaAceptado = false
    /**
     * Becomes true on any user change (date, gender, password or the watched text fields) and is
     * never reset here. It makes Volver ask before leaving and stops CambioDeConexion from
     * reloading server data over the user's edits.
     */
    private var datosModificados = false

    private lateinit var tlUsuario: TextInputLayout
    private lateinit var tlNombre: TextInputLayout
    private lateinit var tlApellidos: TextInputLayout
    private lateinit var tlPass: TextInputLayout
    private lateinit var tlDNINIF: TextInputLayout
    private lateinit var tlConfirmPass: TextInputLayout
    private lateinit var tlTelefono: TextInputLayout
    private lateinit var tlEmail: TextInputLayout
    private lateinit var spinnerSexo: AutoCompleteTextView
    private lateinit var lblError: TextView
    private lateinit var tlFechaNac: TextInputLayout
    private lateinit var txtTitulo: TextView

    private lateinit var btnRegistro: Button

    private lateinit var btnEditar: Button
    /**
     * True only when the launching intent carries extras with "editar" set. It selects the edit
     * layout, the Editar button and the data reload on reconnection.
     */
    var editar: Boolean = false
    private lateinit var btnVolver: Button

    private lateinit var datePicker: MaterialDatePicker<Long>
    /**
     * Birth date in yyyyMMdd form as picked in the date picker, or empty while no date has been
     * picked, in which case "fnac" is left out of requests. Dates loaded from the server do not
     * fill it.
     */
    private var fechaNacimiento = ""
    /**
     * Sent as "eula". It stays "no" unless the terms screen returns the "condiciones" extra as
     * true, which turns it into "si".
     */
    var condicionesEmergencia: String = "no"
    /**
     * Null until the end of onCreate. onResume runs after onCreate, so the receiver exists by the
     * time it is registered.
     */
    var networkStateReceiver: BroadcastReceiver? = null
    /**
     * Assigned in the init block, because an activity result launcher has to be registered before
     * the activity reaches the STARTED state.
     */
    var resultLauncher: ActivityResultLauncher<Intent>
    private lateinit var txtSinConexion: TextView

    /**
     * Registers the receiver as not exported, so other apps cannot send broadcasts to it, then
     * reads the current connection status. CambioDeConexion is only called here when the
     * activity's own launch intent has the connectivity action; otherwise the screen state changes
     * only when the receiver gets a broadcast.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver?, filter: IntentFilter) {
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        val estadoConexion = TS_Util.getConnectivityStatusString(applicationContext)
        val intent = getIntent()
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            CambioDeConexion(estadoConexion)
        }
    }

    /**
     * Registers the receiver on every resume, paired with the unregister in onPause, so
     * connectivity changes are only handled while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        //Define filtro.
        val statusConexionFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        //Registra receiver en filtro.
        RegistrarReceiver(this.networkStateReceiver, statusConexionFilter)
    }

    /**
     * The receiver is normally already removed in onPause. Unregistering it a second time throws
     * IllegalArgumentException, which the empty catch absorbs.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(networkStateReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the receiver registered in onResume. The catch also covers a receiver that was never
     * registered.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(networkStateReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Wires the form in a fixed order: the views from InicializarVariables must exist before the
     * date picker, the listeners and the mode setup touch them, and the connectivity receiver is
     * created last, before onResume registers it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ts_registro)
        var rLayout = findViewById<ConstraintLayout>(R.id.TS_CLRegistro)
        // Adds the server-error view to the root layout and shows it at once when the app has
        // already flagged the server as not responding.
        TS_Util.AgregarTxtViewErrorServidor(applicationContext, rLayout)
        if (TS_GlobalAplication.servidorSinResponder) {
            TS_Util.MostrarErrorServidor()
        }
        InicializarVariables()
        datePicker = MaterialDatePicker.Builder.datePicker().setTitleText("Selecciona Fecha").build()
        // The default selection starts from the 14-digit date string converted by
        // TS_Util.StringDateToMilis. The picker built just above is then replaced by one that
        // preselects that value.
        var fechaHoyMils = TS_Util.StringDateToMilis("20000101000000")
        fechaHoyMils += 86400000 //sumo un día en milisegundos.
        datePicker = MaterialDatePicker.Builder.datePicker().setTitleText("Selecciona Fecha")
            .setSelection(fechaHoyMils).build()
        // Opens the picker only when the finger lifts, and skips it while it is already showing,
        // so a second tap does not show it twice. Returning false lets the EditText keep handling
        // the touch itself.
        tlFechaNac.getEditText()?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (!datePicker.isVisible()) {
                    datePicker.show(supportFragmentManager, "Material_Date_Picker")
                    // MaterialDatePicker reports the chosen day as milliseconds at UTC midnight,
                    // so both formats use UTC to keep the same calendar day. For 2 January 2000,
                    // the field shows 02/01/2000 and fechaNacimiento becomes 20000102.
                    datePicker.addOnPositiveButtonClickListener {
                        val strFechaNac = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                        fechaNacimiento = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                        tlFechaNac.getEditText()?.setText(strFechaNac)
                        btnEditar.setEnabled(true)
                        datosModificados = true
                    }
                }
            }
            false
        }
        // Any gender choice, or losing the selection, counts as a change and enables Editar.
        spinnerSexo.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                btnEditar.setEnabled(true)
                datosModificados = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                btnEditar.setEnabled(true)
                datosModificados = true
            }
        })
        // With no input type and no key listener, the date field cannot be typed into, so its text
        // only comes from the picker or from server data.
        tlFechaNac.getEditText()?.setInputType(InputType.TYPE_NULL)
        tlFechaNac.getEditText()?.setKeyListener(null)

        // Only an intent with no extras at all sends the user to the terms screen. An intent with
        // extras but "editar" false stays on the registration form without it.
        val extras = this.intent.extras
        if (extras != null) {
            editar = extras.getBoolean("editar", false);
            if (editar) {
                txtTitulo.setText(getString(R.string.TS_MisDatos))
                // Edit mode needs a signed-in session: both globals are asserted non-null, so
                // opening this mode without them throws.
                val usuarioActual = TS_GlobalAplication.usuarioActual!!
                val credenciales = TS_GlobalAplication.credencialesLogin!!
                // The user name cannot be changed here, and EditarUsuario never sends it.
                tlUsuario.getEditText()?.setText(credenciales.usuario)
                tlUsuario.getEditText()?.setEnabled(false)
                tlPass.getEditText()?.setText(credenciales.pass)
                // The confirmation field is hidden but filled with the same stored password, so
                // the equality check in EditarUsuario passes until the user types a new password.
                tlConfirmPass.setVisibility(View.GONE)
                tlConfirmPass.getEditText()?.setText(credenciales.pass)
                btnEditar.setEnabled(false)
                btnEditar.setVisibility(View.VISIBLE)
                btnRegistro.setVisibility(View.GONE)
                // Disabled on click to block repeated requests. Each path in EditarUsuario and
                // both edit response handlers enable it again.
                btnEditar.setOnClickListener { view ->
                    btnEditar.setEnabled(false)
                    EditarUsuario()
                }
                // Added after the stored password was set above, so prefilling does not fire it.
                // Any later change clears and shows the confirmation field, so the new password
                // has to be typed twice.
                tlPass.getEditText()?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        btnEditar.setEnabled(true)
                        datosModificados = true
                        tlConfirmPass.getEditText()?.setText("")
                        tlConfirmPass.setVisibility(View.VISIBLE)
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }
                })
            }
        } else {
            // Launches the terms screen at once. The result callback in init finishes this
            // activity unless the terms screen returns RESULT_OK.
            RedirigirTerminosCondiciones(applicationContext)
        }

        // Disabled on click; the validation failures in ComprobarDatos and the registration
        // response handlers re-enable it.
        btnRegistro.setOnClickListener { view ->
            btnRegistro.setEnabled(false)
            ComprobarDatos(view)
        }

        // Leaves at once when nothing was changed; otherwise it asks first, and only Aceptar
        // closes the screen.
        btnVolver.setOnClickListener { view ->
            if (!datosModificados) {
                finish()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Va a abandonar esta ventana sin guardar los cambios realizados. ¿Está seguro?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.TS_Aceptar)) { dialog, id ->
                        finish()
                    }
                    .setNegativeButton(getString(R.string.TS_Cancelar)) { dialog, id ->
                        // on below line we are
                        // dismissing our dialog box.
                        dialog.dismiss()
                    }
                // on below line we are creating
                // our alert dialog box and calling
                // show to display it on screen.
                val alert = builder.create()
                alert.show()
            }
        }
        // Reads the status from the broadcast's context and, for connectivity broadcasts, hands it
        // to CambioDeConexion, the same path RegistrarReceiver uses.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val estadoConexion = TS_Util.getConnectivityStatusString(context)
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                    CambioDeConexion(estadoConexion)
                }
            }
        }
    }

    /**
     * A status of 0 is handled as offline: the form fields are disabled and a dialog is shown. Any
     * other value enables them again and, in edit mode, reloads the user data only while nothing
     * has been edited, so a reconnection does not overwrite the user's changes. Neither branch
     * touches the buttons or tlUsuario.
     */
    fun CambioDeConexion(status: Int) {
        TS_Util.DibujarEstadoConexion(txtSinConexion, status)
        if (status == 0) {
            //deshabilitar todo.
            deshabilitarControles()
            //mostrar Dialogo de que para editar necestia conexion.
            TS_Util.ProcesarError(
                "Para editar sus datos requiere conexión a internet.",
                null,
                supportFragmentManager,
                "DialogSinInternet"
            )
        } else {
            //habilitar todo.
            habilitarControles()
            if (editar) {
                if (!datosModificados) {
                    ObtenerDatosUsuario()
                }
            }
        }
    }

    /**
     * Passes the current user-name text and the "botonera" flag to the terms screen. The answer
     * arrives in the resultLauncher callback, not as a return value.
     */
    fun RedirigirTerminosCondiciones(context: Context) {
        val usuario = tlUsuario.getEditText()!!.getText().toString().trim()
        val i = Intent(context, TS_TerminosCondiciones::class.java)
        i.putExtra("usuario", usuario)
        i.putExtra("botonera", true)
        resultLauncher.launch(i)
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. For example, a user name
     * "abc12" that passes ContieneCaracteresValidos fails the length check (5 < 8) before the
     * password is looked at. Errors from an earlier attempt are cleared first, so only the current
     * one shows.
     */
    fun ComprobarDatos(view: View) {
        tlUsuario.setError("")
        tlPass.setError("")
        tlNombre.setError("")
        tlApellidos.setError("")
        tlTelefono.setError("")
        tlEmail.setError("")

        val usuario = tlUsuario.getEditText()!!.getText().toString().trim()
        val nombre = tlNombre.getEditText()!!.getText().toString().trim()
        val apellidos = tlApellidos.getEditText()!!.getText().toString().trim()
        val password = tlPass.getEditText()!!.getText().toString().trim()
        val passwordcf = tlConfirmPass.getEditText()!!.getText().toString().trim()
        val telefono = tlTelefono.getEditText()!!.getText().toString().trim()
        val email = tlEmail.getEditText()!!.getText().toString().trim()
        val dninif = tlDNINIF.getEditText()!!.getText().toString().trim()

        //Hay campos obligatorios vacios?
        if (usuario == "" || password == "" || nombre == "" || apellidos == "" || telefono == "" || email == "") {
            lblError.setText(getString(R.string.TS_RelleneObligatorios))
            lblError.setVisibility(View.VISIBLE)
            btnRegistro.setEnabled(true)
        } else if (Regex("""\d""").containsMatchIn(nombre)) { //Comprobar que el campo nombre no pueda contener números.
            setErrorCampos(tlNombre, "El campo \"Nombre\" no puede contener números")
        } else if (Regex("""\d""").containsMatchIn(apellidos)) { //Comprobar que el campo apellidos no pueda contener números.
            setErrorCampos(tlApellidos, "El campo \"Apellidos\" no puede contener números")
        } else if (!TS_Util.ContieneCaracteresValidos(usuario)) {
            setErrorCampos(tlUsuario, "El usuario contiente caracteres invalidos.")
        } else if (usuario.length < 8) {
            setErrorCampos(tlUsuario, getString(R.string.TS_usuariomenor))
        } else if (!TS_Util.ContieneCaracteresValidos(password)) {
            setErrorCampos(tlPass, "La contraseña contiene caracteres invalidos.")
        } else if (password.length < 10) {
            setErrorCampos(tlPass, getString(R.string.TS_passwordMenor))
        } else if (password != passwordcf) {
            setErrorCampos(tlPass, getString(R.string.TS_PasswordCoinciden))
        } else {
            RegistrarUsuario(view)
        }
    }

    /**
     * Shows the error under the given field, focuses it, and re-enables Registro so the user can
     * retry after correcting.
     */
    fun setErrorCampos(view: TextInputLayout, texto: String) {
        view.setError(texto)
        requestFocus(view)
        btnRegistro.setEnabled(true)
    }

    /**
     * Reads the fields again instead of reusing ComprobarDatos's values, so it should only be
     * called after that validation has passed. The fixed "cla"/"ins" pair distinguishes this
     * request from the "usu"/"lee" and "usu"/"act" requests below, and "fnac" and "dni" are only
     * added when filled in.
     */
    fun RegistrarUsuario(view: View) {
        val usuario = tlUsuario.getEditText()!!.getText().toString().trim()
        val nombre = tlNombre.getEditText()!!.getText().toString().trim()
        val apellidos = tlApellidos.getEditText()!!.getText().toString().trim()
        val password = tlPass.getEditText()!!.getText().toString().trim()
        val telefono = tlTelefono.getEditText()!!.getText().toString().trim()
        val email = tlEmail.getEditText()!!.getText().toString().trim()
        val dninif = tlDNINIF.getEditText()!!.getText().toString().trim()


        val parametros = JSONObject()
        parametros.put("cla", "cta")
        parametros.put("ins", "cre")
        parametros.put("creatit", 1)
        parametros.put("usu", usuario)
        parametros.put("clv", password)
        parametros.put("nom", nombre)
        parametros.put("ape", apellidos)
        parametros.put("ses", 0)
        parametros.put("tel", telefono)
        parametros.put("email", email)
        // Carries the terms answer from resultLauncher, "si" or "no".
        parametros.put("eula", condicionesEmergencia)
        // Gender is sent as the letter that TS_Util.GetLetraSexo returns for the visible dropdown
        // text.
        parametros.put("sexo", TS_Util.GetLetraSexo(spinnerSexo.getText().toString()))
        if (fechaNacimiento != "") {
            parametros.put("fnac", fechaNacimiento)
        }
        if (dninif != "") {
            parametros.put("dni", dninif)
        }
        TS_Util.realizarPeticionVolley(
            this,
            parametros,
            RegistrarUsuarioObtenidoCallback(this),
            RegistrarUsuarioFallidoCallback(this),
            false
        )
    }

    /**
     * User and password are read from the fields when the response arrives, not when the request
     * was sent.
     */
    fun VolleyRegistrarUsuarioObtenido(response: String) {
        val usuario = tlUsuario.getEditText()!!.getText().toString().trim()
        val password = tlPass.getEditText()!!.getText().toString().trim()
        val respuesta = response.toString()
        val jsonRespuesta = JSONObject(respuesta)

        val respuestaOk = TS_Util.EsRespuestaOk(jsonRespuesta)
        if (respuestaOk) {
            //almacenar en memoria datos de usuario
            //STORE INFO TO ENCRYPTED SHRED PREF.
            val editor = TS_GlobalAplication.encryptedSharedPref.edit()
            editor.putString("usuario", usuario)
            editor.putString("pass", password)
            editor.commit()
            val intent = Intent(applicationContext, TS_LoginActivity::class.java)
            intent.putExtra("usuario", usuario)
            intent.putExtra("pass", password)
            intent.putExtra("registrado", true)
            // CLEAR_TASK together with NEW_TASK ends this activity and everything under it, so
            // Back from the login screen does not return to the form.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            btnRegistro.setEnabled(true)
            startActivity(intent)
        } else {
            // optString returns an empty string for an absent key, so a response without "cpoerr"
            // falls into pintarError's general label.
            val mensajeError =
                jsonRespuesta.optString("descerr")
            val campoError =
                jsonRespuesta.optString("cpoerr")
            pintarError(mensajeError, campoError)
            btnRegistro.setEnabled(true)
        }
    }

    /**
     * Every transport failure gets the same generic label message; the exception itself is not
     * shown.
     */
    fun VolleyRegistrarUsuarioFallido(ex: Exception) {
        lblError.setText("Error de conexión, revise su conexión a internet")
        lblError.setVisibility(View.VISIBLE)
        btnRegistro.setEnabled(true)
    }


    /**
     * Maps the server's field codes to their inputs. Any other code, including an empty one or
     * "dni", puts the message in the general label. Previous field errors are cleared first, so
     * only this response's error remains.
     */
    fun pintarError(error: String, campo: String) {
        tlUsuario.setError("")
        tlPass.setError("")
        tlNombre.setError("")
        tlApellidos.setError("")
        tlTelefono.setError("")
        tlEmail.setError("")
        when (campo) {
            "usu" -> {
                requestFocus(tlUsuario)
                tlUsuario.setError(error)
            }

            "ape" -> {
                requestFocus(tlApellidos)
                tlApellidos.setError(error)
            }

            "nom" -> {
                requestFocus(tlNombre)
                tlNombre.setError(error)
            }

            "clv" -> {
                requestFocus(tlPass)
                tlPass.setError(error)
            }

            "tel" -> {
                requestFocus(tlTelefono)
                tlTelefono.setError(error)
            }

            "email" -> {
                requestFocus(tlEmail)
                tlEmail.setError(error)
            }

            else -> {
                lblError.setText(error)
                lblError.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Checks the connection first, so no request is sent while offline. Called from
     * CambioDeConexion in edit mode while no field has been edited.
     */
    fun ObtenerDatosUsuario() {
        val hayConexion = TS_Util.EstaConexionActiva()
        if (!hayConexion) {
            TS_Util.ProcesarError(
                "Sin Conexión: No se pudieron obtener los datos de usuario",
                null,
                supportFragmentManager,
                "DialogErrorLogin"
            )
        } else {
            val parametros = JSONObject()
            parametros.put("cla", "usu")
            parametros.put("ins", "lee")
            TS_Util.realizarPeticionVolley(
                this,
                parametros,
                ObtenerDatosUsuarioObtenidoCallback(this),
                ObtenerDatosUsuarioFallidoCallback(this)
            )
        }
    }

    fun VolleyDatosUsuarioObtenido(response: String) {
        // Replaces the exact text "docid":"" with a JSON null before parsing. Any different
        // spacing does not match and passes through unchanged.
        val respuesta = response.replace("\"docid\":\"\",", "\"docid\":null,")
        val jsonRespuesta = JSONObject(respuesta)
        val respuestaOk = TS_Util.EsRespuestaOk(jsonRespuesta)
        if (respuestaOk) {
            // getString throws JSONException for an absent key, so the response must contain
            // email, tel, nom and ape.
            tlEmail.getEditText()?.setText(jsonRespuesta.getString("email"))
            tlTelefono.getEditText()?.setText(jsonRespuesta.getString("tel"))
            tlNombre.getEditText()?.setText(jsonRespuesta.getString("nom"))
            tlApellidos.getEditText()?.setText(jsonRespuesta.getString("ape"))
            // The watcher is attached only after the fields were filled, so loading server data
            // does not count as a change.
            val edtWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    btnEditar.setEnabled(true)
                    datosModificados = true
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
            tlNombre.getEditText()?.addTextChangedListener(edtWatcher)
            tlApellidos.getEditText()?.addTextChangedListener(edtWatcher)
            tlTelefono.getEditText()?.addTextChangedListener(edtWatcher)
            tlEmail.getEditText()?.addTextChangedListener(edtWatcher)
            // setText with filter false keeps the dropdown from filtering or opening while it
            // shows the stored value, and setSelection puts the cursor at the end of that text.
            if (jsonRespuesta.optString("sexo", "") != "") {
                val letSex = jsonRespuesta.optString("sexo", "O")
                val strSex = TS_Util.GetIndexSexo(applicationContext, letSex)
                spinnerSexo.setText(strSex, false)
                spinnerSexo.setSelection(strSex.length)
            }
            // org.json returns the text "null" for a JSON null, hence the extra check. The value
            // is yyyyMMdd: "19850317" gives dia 17, mes 03 and anio 1985, shown as 17/03/1985, and
            // the picker is rebuilt to preselect that date. fechaNacimiento is not set here, so
            // "fnac" is only sent after the user picks a date.
            if (jsonRespuesta.optString("fnac", "") != "") {
                val fnacStr = jsonRespuesta.getString("fnac")
                if (fnacStr != "" && fnacStr != "null") {
                    val dia =
                        fnacStr.substring(6, 8)
                    val mes = fnacStr.substring(4, 6)
                    val anio = fnacStr.substring(0, 4)
                    val strFechaNac = dia + "/" + mes + "/" + anio
                    var fechaHoyMils = TS_Util.StringDateToMilis(fnacStr + "000000")
                    fechaHoyMils += 86400000 //sumo un día en milisegundos.
                    datePicker = MaterialDatePicker.Builder.datePicker()
                        .setTitleText("Selecciona Fecha").setSelection(fechaHoyMils).build()
                    tlFechaNac.getEditText()?.setText(strFechaNac);
                }
            }

        } else {
            // The message comes from TS_Util.ControlarDescerr, which is given a default text.
            val mensajeError = TS_Util.ControlarDescerr(jsonRespuesta,"No se pudieron obtener los datos")
            TS_Util.ProcesarError(
                mensajeError,
                null,
                supportFragmentManager,
                "DialogErrorLogin"
            )
        }
    }

    /**
     * Picks the message by cause: no local connection first, then the app-wide flag that the
     * server is not responding, otherwise the exception's own message.
     */
    fun VolleyDatosUsuarioFallido(ex: Exception) {
        val hayConexion = TS_Util.EstaConexionActiva()
        if (!hayConexion) {
            TS_Util.ProcesarError(
                "Sin Conexión: No se pudieron obtener los datos de usuario",
                null,
                supportFragmentManager,
                "DialogErrorLogin"
            )
        } else if (TS_GlobalAplication.servidorSinResponder) {
            val descerr =
                "No se pudieron obtener los datos de usuario. (Posible causa: Sin conexión con el servidor)"
            TS_Util.ProcesarError(
                descerr,
                null,
                supportFragmentManager,
                "DialogErrorLogin"
            )
        } else {
            val descerr = "Error:" + ex.message
            TS_Util.ProcesarError(descerr, null, supportFragmentManager, "DialogErrorLogin")
        }
    }

    /**
     * Follows the same pattern as ComprobarDatos but with its own rules: apellidos may be empty,
     * the telephone needs at least 9 characters, there is no character check, and the user name is
     * not sent. Every failing path re-enables Editar.
     */
    fun EditarUsuario() {
        val hayConexion = TS_Util.EstaConexionActiva()
        if (!hayConexion) {
            TS_Util.ProcesarError(
                "Para editar sus datos requiere conexión a internet.",
                null,
                supportFragmentManager,
                "DialogSinInternet"
            )
            lblError.setText("Conectesé a internet")
            lblError.setVisibility(View.VISIBLE)
            btnEditar.setEnabled(true)
        } else {
            tlUsuario.setError("")
            tlPass.setError("")
            tlNombre.setError("")
            tlApellidos.setError("")
            tlTelefono.setError("")
            tlEmail.setError("")

            val nombre = tlNombre.getEditText()!!.getText().toString().trim()
            val apellidos = tlApellidos.getEditText()!!.getText().toString().trim()
            val password = tlPass.getEditText()!!.getText().toString().trim()
            val telefono = tlTelefono.getEditText()!!.getText().toString().trim()
            val email = tlEmail.getEditText()!!.getText().toString().trim()
            val dninif = tlDNINIF.getEditText()!!.getText().toString().trim()
            val verificacion =
                tlConfirmPass.getEditText()!!.getText().toString().trim()

            //Comprobar que no haya campos necesarios vacios
            if (password == "" || nombre == "" || telefono == "" || email == "") {
                lblError.setText(getString(R.string.TS_RelleneObligatorios))
                lblError.setVisibility(View.VISIBLE)
                btnEditar.setEnabled(true)
            } else if (telefono.length < 9) {
                tlTelefono.setError("El campo \"Teléfono Móvil\" debe ser mayor o igual a 9 Caracteres")
                requestFocus(tlTelefono)
                btnEditar.setEnabled(true)
            } else if (Regex("""\d""").containsMatchIn(nombre)) { //Comprobar que el campo nombre no pueda contener números.
                tlNombre.setError("El campo \"Nombre\" no puede contener números")
                requestFocus(tlNombre)
                btnEditar.setEnabled(true)
            } else if (Regex("""\d""").containsMatchIn(apellidos)) { //Comprobar que el campo apellidos no pueda contener números.
                tlApellidos.setError("El campo \"Apellidos\" no puede contener números")
                requestFocus(tlApellidos)
                btnEditar.setEnabled(true)
            } else if (password.length < 10) {
                tlPass.setError(getString(R.string.TS_passwordMenor))
                requestFocus(tlPass)
                btnEditar.setEnabled(true)
            } else if (password != verificacion) {
                tlPass.setError(getString(R.string.TS_PasswordCoinciden))
                requestFocus(tlPass)
                btnEditar.setEnabled(true)
            } else {
                val parametros = JSONObject()
                parametros.put("cla", "usu")
                parametros.put("ins", "act")
                parametros.put("nom", nombre)
                parametros.put("ape", apellidos)
                parametros.put("tel", telefono)
                parametros.put("email", email)
                parametros.put("eula", condicionesEmergencia)
                parametros.put("sexo", TS_Util.GetLetraSexo(spinnerSexo.getText().toString()))
                if (fechaNacimiento != "") {
                    parametros.put("fnac", fechaNacimiento)
                }
                if (dninif != "") {
                    parametros.put("dni", dninif)
                }
                // The new password is sent as "clvnue" only when it differs from the one in the
                // login credentials; an unchanged field adds no password to the request.
                if (password != TS_GlobalAplication.credencialesLogin!!.pass) {
                    parametros.put("clvnue", password)
                }
                TS_Util.realizarPeticionVolley(
                    this,
                    parametros,
                    EditarUsuarioObtenidoCallback(this),
                    EditarUsuarioFallidoCallback(this)
                )
            }
        }
    }

    /**
     * On success, stores the session text under "desses" plus the login key, along with the user
     * and password. It then updates the in-memory user and credentials, so the next EditarUsuario
     * compares against the new password.
     */
    fun VolleyEditarUsuarioObtenido(response: String) {
        val respuesta = response.toString()
        val jsonRespuesta = JSONObject(respuesta)

        val respuestaOk = TS_Util.EsRespuestaOk(jsonRespuesta)
        if (respuestaOk) {
            val mensajeOk = jsonRespuesta.getString("msj")
            val key = TS_GlobalAplication.credencialesLogin!!.key
            val sesionMessage = jsonRespuesta.getString("desses")
            //almacenar en memoria datos de usuario
            //STORE INFO TO ENCRYPTED SHRED PREF.
            val editor = TS_GlobalAplication.encryptedSharedPref.edit().putString("desses$key", sesionMessage)
            editor.putString("usuario", tlUsuario.getEditText()!!.getText().toString())
            editor.putString("pass", tlPass.getEditText()!!.getText().toString()).apply()
            TS_GlobalAplication.usuarioActual!!.nom = tlNombre.getEditText()!!.getText().toString()
            TS_GlobalAplication.usuarioActual!!.ape =
                tlApellidos.getEditText()!!.getText().toString()
            TS_GlobalAplication.credencialesLogin!!.pass = tlPass.getEditText()!!.getText().toString()
            // Shows the server's "msj" text in TS_MensajesActivity without closing this form.
            val intent1 = Intent(this.applicationContext, TS_MensajesActivity::class.java)
            intent1.putExtra("titulo", "Datos Actualizados")
            intent1.putExtra("mensaje", mensajeOk)
            this.startActivity(intent1)
        } else {
            val mensajeError = jsonRespuesta.optString("descerr")
            val campoError = jsonRespuesta.optString("cpoerr")
            pintarError(mensajeError, campoError)
        }
        // Runs for both outcomes, so Editar is usable again after a success or a server-reported
        // error.
        btnEditar.setEnabled(true)
    }

    /**
     * Reports a failed edit on the message screen rather than in the form, including the exception
     * text.
     */
    fun VolleyEditarUsuarioFallido(ex: Exception) {
        val intent1 = Intent(this.applicationContext, TS_MensajesActivity::class.java)
        intent1.putExtra("titulo", "Error")
        intent1.putExtra(
            "mensaje",
            "No se pudo realizar el cambio de los datos del usuario. Error:" + ex.message
        )
        this.startActivity(intent1)
        btnEditar.setEnabled(true)
    }

    /**
     * Must run right after setContentView, because every lateinit view used by the listeners and
     * handlers is assigned here.
     */
    fun InicializarVariables() {
        url = TS_Util.getUrl(false)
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
        spinnerSexo = findViewById<AutoCompleteTextView>(R.id.TS_spSexo)
        btnEditar = findViewById(R.id.TS_btnEditarRegistro)
        // Options come from the TS_Sexo string array. GetLetraSexo and GetIndexSexo are used to go
        // between this visible text and the gender letter stored on the server.
        val adapter = ArrayAdapter(
            this,
            R.layout.ts_dropdown_item,
            applicationContext.resources.getStringArray(R.array.TS_Sexo)
        )
        spinnerSexo.setAdapter(adapter)
        spinnerSexo.adapter to 2
        // A click on the dropdown already counts as a change, even if the same option is kept.
        spinnerSexo.setOnClickListener {
            btnEditar.setEnabled(true)
            datosModificados = true
        }
        txtSinConexion = findViewById(R.id.TS_txtLoginSinConexion2)
    }

    /**
     * Shows the keyboard only when the view actually took focus; a failed requestFocus leaves the
     * input mode unchanged.
     */
    private fun requestFocus(view: View) {
        if (view.requestFocus()) {
            val window = window
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
    }

    /**
     * Disables the form inputs while offline; tlUsuario and the buttons stay as they were.
     */
    private fun deshabilitarControles() {
        tlNombre.setEnabled(false)
        tlApellidos.setEnabled(false)
        tlPass.setEnabled(false)
        tlConfirmPass.setEnabled(false)
        tlTelefono.setEnabled(false)
        tlEmail.setEnabled(false)
        tlDNINIF.setEnabled(false)
        tlFechaNac.setEnabled(false)
        lblError.setEnabled(false)

        spinnerSexo.setEnabled(false)

    }

    /**
     * Reverses deshabilitarControles for the same set of views.
     */
    private fun habilitarControles() {
        tlNombre.setEnabled(true)
        tlApellidos.setEnabled(true)
        tlPass.setEnabled(true)
        tlConfirmPass.setEnabled(true)
        tlTelefono.setEnabled(true)
        tlEmail.setEnabled(true)
        tlDNINIF.setEnabled(true)
        tlFechaNac.setEnabled(true)
        lblError.setEnabled(true)

        spinnerSexo.setEnabled(true)

    }

    /**
     * Runs at construction, before onCreate, which is when AndroidX requires result launchers to
     * be registered. A result other than RESULT_OK closes this screen, so registration cannot go
     * on without answering the terms.
     */
    init {
        resultLauncher =
            registerForActivityResult<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK) {
                    val data = result.data
                    val extra = data!!.extras
                    // Only a boolean true "condiciones" extra makes the eula value "si"; any other
                    // value keeps "no" but still marks the terms as answered.
                    if (extra!!["condiciones"] == true) {
                        condicionesEmergencia = "si"
                        eulaAceptado = true
                    } else {
                        eulaAceptado = true
                    }
                } else {
                    finish()
                }
            }
    }
}
