/*
 * Lets the user top up their wallet balance. onViewCreated binds the views and wires the preset
 * amount buttons to fill the amount field. The top-up button runs an NFC check, then IrPasarela,
 * which validates through ImporteCorrecto and may ask for confirmation. RealizarPeticionADA then
 * POSTs a form to a payment endpoint and, on estado 100, opens TS_WebViewActivity. In parallel, a
 * message JSON is downloaded, its version compared with a copy cached in encrypted preferences,
 * and shown through a check dialog; offline, the cached copy is used. Balance, recharge type,
 * credentials and the message cache are shared through TS_GlobalAplication, and btnAnadirSaldo
 * stays disabled while a recharge is being prepared or sent.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputLayout
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_mensaje
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_MensajeRecargaActivity
import net.drateto.tecnosisasyncpay.TS_WebViewActivity
import net.drateto.tecnosisasyncpay.fechaInicioPeticion
import net.drateto.tecnosisasyncpay.mensajeProcedimiento
import net.drateto.tecnosisasyncpay.numeroDocumetoAda
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment for the wallet screen; every lateinit view field is assigned in InicializarVariables,
 * so no listener may run before onViewCreated has called it.
 */
class TS_fragment_monedero : Fragment() {

    private lateinit var btnAnadirSaldo: Button
    private lateinit var txtSaldo: TextView
    private lateinit var tlAnadirSaldo: TextInputLayout
    private lateinit var lyt: LinearLayout
    var tiempoInicio = ""
    /**
     * Time in milliseconds when the last recharge request was queued; used as the start time for
     * the failure log and passed to the web view as FechaInicio.
     */
    var milisAda:Long = 0
    /**
     * Loaded from the per-user key DialSoloRincon plus the credentials key; true means the user
     * asked not to see the wallet message again.
     */
    private var NoMostrar = false

    private lateinit var radioGrupo: RadioGroup
    private lateinit var radioEmuADA: RadioButton
    private lateinit var radioDesAda: RadioButton
    private lateinit var radioProAda: RadioButton

    private lateinit var btn5: Button
    private lateinit var btn10: Button
    private lateinit var btn15: Button
    private lateinit var btn20: Button
    private lateinit var btn8: Button
    private lateinit var btn30: Button
    private lateinit var btn25: Button
    private lateinit var btn50: Button

    private lateinit var txtTarjetaCopiada: TextView
    private lateinit var btnTarjeta1: Button
    private lateinit var btnTarjeta3ds: Button
    private lateinit var btnTarjetaReal: Button



    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_ts_monedero, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if (isAdded){
            // Adds the server error text view to the TS_CLMonedero container; isAdded guards
            // requireContext and requireView.
            TS_Util.AgregarTxtViewErrorServidor(requireContext(),requireView().findViewById(R.id.TS_CLMonedero))
        }
        // If an earlier request left the servidorSinResponder flag set, the error is shown as soon
        // as the screen opens.
        if (TS_GlobalAplication.servidorSinResponder){
            TS_Util.MostrarErrorServidor()
        }

        requireActivity().title = getText(R.string.TS_RecargaDeSaldo)

        // Must run before the listeners below, since they read the lateinit fields it assigns.
        InicializarVariables(view)

        // Preset buttons only fill the amount field; nothing is sent until btnAnadirSaldo is
        // pressed.
        btn5.setOnClickListener {
            SetTextoSaldo("5")
        }
        btn10.setOnClickListener {
            SetTextoSaldo("10")
        }
        btn15.setOnClickListener {
            SetTextoSaldo("15")
        }
        btn20.setOnClickListener {
            SetTextoSaldo("20")
        }
        btn8.setOnClickListener {
            SetTextoSaldo("8")
        }
        btn25.setOnClickListener {
            SetTextoSaldo("25")
        }
        btn30.setOnClickListener {
            SetTextoSaldo("30")
        }
        btn50.setOnClickListener {
            SetTextoSaldo("50")
        }

        // The button is disabled before IrPasarela runs to stop a double submit; IrPasarela or its
        // dialogs enable it again when no request goes out.
        btnAnadirSaldo.setOnClickListener {

            // Without NFC the user must confirm first; Cancelar only dismisses, so the button
            // never gets disabled on that path.
            if (!TS_Util.dispositivoTieneNFC(requireActivity(), childFragmentManager)) {

                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage("Su dispositivo no posee lector NFC, si recarga no podrá utilizar su saldo en este dispositivo. ¿Desea continuar?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.TS_Aceptar), DialogInterface.OnClickListener { _, _ ->
                        btnAnadirSaldo.isEnabled=false
                        IrPasarela()
                    })
                    .setNegativeButton(getString(R.string.TS_Cancelar), { d, _ -> d.dismiss() })

                val alerta = builder.create()

                // Button colours are set in the show listener because getButton returns the
                // dialog's buttons only once it has been shown.
                alerta.setOnShowListener {
                    val buttonP = alerta.getButton(AlertDialog.BUTTON_POSITIVE)
                    buttonP?.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_CTgreen))

                    val buttonN = alerta.getButton(AlertDialog.BUTTON_NEGATIVE)
                    buttonN?.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_gray))
                }

                alerta.show()

            }else{

                btnAnadirSaldo.isEnabled=false
                IrPasarela()
            }


        }

        // saldoUsuario is held in cents (see ImporteCorrecto) and formatted here with the euro
        // sign.
        txtSaldo.text = TS_Util.SaldoDecimal(TS_GlobalAplication.saldoUsuario, anyadirEuro = true)

        tlAnadirSaldo.editText!!.requestFocus()

        val sharedPreferences = TS_GlobalAplication.encryptedSharedPref
        // The opt-out flag is stored per user, so each login has its own setting.
        NoMostrar = sharedPreferences.getBoolean("DialSoloRincon"+TS_GlobalAplication.credencialesLogin!!.key,false)

        // Online, the message is downloaded and compared by version; offline, the last cached copy
        // is shown unless the user opted out.
        if (TS_Util.EstaConexionActiva()){
            ObtenerMensaje()
        }else{
            if (!NoMostrar){//Sin conexión se muestra el último mensaje guardado, salvo que el usuario marcase no volver a mostrarlo

                val respuesta =TS_GlobalAplication.encryptedSharedPref.getString("MensajeMonedero","")

                // An empty string means no message has ever been cached, so nothing is shown.
                if (respuesta!=""){
                    val jsonRespuesta = JSONObject(respuesta.toString())

                    val titulo = jsonRespuesta.getString("Titulo")
                    val contenido = jsonRespuesta.getString("Mensaje")

                    mostrarMensaje(titulo,contenido)
                }

            }
        }

    }


    /**
     * Downloads the wallet message; the random r parameter, for example r=48213, makes each URL
     * different so a cached copy of the file is not reused.
     */
    fun ObtenerMensaje(){

        if (isAdded){

            val url: String = TS_Util.getUrlLimpia() + "monedero.json?r=" + Random.nextInt(0, 999999)

            val requestQueue = TS_Util.ObtenerCola(requireContext())

            val responseListener = Response.Listener<String> {

                // The result is handled only while the fragment is attached; a JSONException is
                // swallowed, so a malformed message simply shows nothing.
                if (isAdded) try { RespuestaObtenerMensajeObtenida(it) } catch (e: JSONException) { }

            }
            val errorListener = Response.ErrorListener {

                RespuestaObtenerMensajeFallida(it)
            }

            val jsonRequest = object : StringRequest(
                Method.GET, url, responseListener, errorListener
            ) {
                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }
            }

            requestQueue.add(jsonRequest)

        }
    }

    /**
     * Compares the version of the cached message with the downloaded one. If nothing is cached,
     * the default is the response itself, so both versions match and the dialog shows only when
     * NoMostrar is false.
     */
    fun RespuestaObtenerMensajeObtenida(response: String){

        val respuesta =TS_GlobalAplication.encryptedSharedPref.getString("MensajeMonedero",response)

        val jsonRespuesta = JSONObject(respuesta.toString())


        val versionAlmacenada = jsonRespuesta.getString("version")


        val utf8EncodedString = response.toByteArray(Charset.forName("UTF-8"))
        val jsonUtf8 = utf8EncodedString.toString(Charsets.UTF_8)
        val jsonResponse = JSONObject(jsonUtf8)


        val versionApi = jsonResponse.getString("version")


        // Example: cached version 3 and downloaded 4 shows the dialog even if the user opted out;
        // the same version with NoMostrar true shows nothing.
        if (versionApi != versionAlmacenada || !NoMostrar){

            val titulo = jsonResponse.getString("Titulo")
            val contenido = jsonResponse.getString("Mensaje")

            mostrarMensaje(titulo,contenido)

            // Caches the new message and clears the opt-out flag, so a new version is always seen
            // at least once; commit writes synchronously.
            TS_GlobalAplication.encryptedSharedPref.edit().putString("MensajeMonedero",response)
                .putBoolean("DialSoloRincon"+TS_GlobalAplication.credencialesLogin!!.key,false).commit()

        }

    }

    /**
     * On download failure, falls back to the cached message if one exists.
     */
    fun RespuestaObtenerMensajeFallida(ex: VolleyError){
        val respuesta =TS_GlobalAplication.encryptedSharedPref.getString("MensajeMonedero","")

        if (respuesta!=""){
            val jsonRespuesta = JSONObject(respuesta.toString())

            val titulo = jsonRespuesta.getString("Titulo")
            val contenido = jsonRespuesta.getString("Mensaje")

            mostrarMensaje(titulo,contenido)
        }
    }

    fun mostrarMensaje(titulo:String,texto:String){

        // The dialog is shown through parentFragmentManager with the tag DialSoloRincon.
        TS_Util.lanzarDialogCheck(titulo,texto,parentFragmentManager,"DialSoloRincon")

    }

    /**
     * Validates the typed amount and decides which confirmation, if any, comes before
     * RealizarPeticionADA. The amount is converted to cents by rounding, for example 7.5 gives
     * 750.
     */
    fun IrPasarela(){
        var importe = tlAnadirSaldo.editText!!.text.toString()

        // Empty or non-numeric input sets the field error and re-enables the button, so the user
        // can retry.
        if (importe.toDoubleOrNull() == null) {
            tlAnadirSaldo.error = "Introduzca una cantidad"
            btnAnadirSaldo.isEnabled=true
            return
        }

        val importeEntero = Math.round((importe.toDouble() * 100)).toInt()

        val num = Random.nextInt(0, 999999)

        // In debug mode with the emulation option checked, the method returns here without sending
        // any request.
        if (TS_Util.UsuarioEnDebug()){

            if(radioEmuADA.isChecked){

                return
            }

        }

        // ImporteCorrecto sets its own error text on the field when it rejects the amount.
        if (ImporteCorrecto(importe)){

            //ImporteCorrecto
            if (importe.toDouble() >= 30){

                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage("Se va a realizar una recarga superior o igual a 30 euros ¿Desea continuar?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.TS_Aceptar), DialogInterface.OnClickListener { _, _ ->
                        RealizarPeticionADA()
                    })
                    .setNegativeButton(getString(R.string.TS_Cancelar), { d, _ ->
                        d.dismiss()
                        btnAnadirSaldo.isEnabled=true

                    })

                val alerta = builder.create()

                alerta.setOnShowListener {
                    val buttonP = alerta.getButton(AlertDialog.BUTTON_POSITIVE)
                    buttonP?.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_CTgreen))

                    val buttonN = alerta.getButton(AlertDialog.BUTTON_NEGATIVE)
                    buttonN?.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_gray))
                }

                alerta.show()

            }else{

                // Warns users whose profile passes PuedeDebug and who are not on the test
                // endpoint. Example: 0.11 gives 11 cents, which is more than 10 and warns; 0.10
                // gives 10 and goes straight to the request.
                if (importeEntero>10 && !radioDesAda.isChecked && TS_Util.PuedeDebug(TS_GlobalAplication.usuarioActual!!.perfil)){
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setMessage("CUIDADO: Estás en producción y vas a recargar más de 10 céntimos ¿Quieres seguir? ")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.TS_Aceptar), DialogInterface.OnClickListener { _, _ ->
                            RealizarPeticionADA()
                        })
                        .setNegativeButton(getString(R.string.TS_Cancelar), { d, _ ->
                            d.dismiss()
                            btnAnadirSaldo.isEnabled=true
                        })

                    val alerta = builder.create()

                    alerta.setOnShowListener {
                        val buttonP = alerta.getButton(AlertDialog.BUTTON_POSITIVE)
                        buttonP?.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_CTgreen))

                        val buttonN = alerta.getButton(AlertDialog.BUTTON_NEGATIVE)
                        buttonN?.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_gray))
                    }

                    alerta.show()
                }else{
                    RealizarPeticionADA()
                }

            }

        }else{
            //Importe Mal introducido o saldo erroneo
            lyt.visibility = View.GONE
            btnAnadirSaldo.isEnabled=true

        }

    }

    /**
     * Sends the recharge request. The production endpoint is used unless radioDesAda is checked,
     * and the chosen type is saved both globally and per user, so InicializarVariables reselects
     * the same option next time.
     */
    fun RealizarPeticionADA(){

        if (isAdded){

            lyt.visibility = View.VISIBLE


            // The field is parsed again and converted to cents the same way as in IrPasarela.
            var importeRecarga = Math.round((tlAnadirSaldo.editText!!.text.toString().toDouble() * 100)).toInt()

            var urlPasarela = "https://pago.example/api/iniciarPago"

            TS_GlobalAplication.tipoRecarga = "pro"

            if (radioDesAda.isChecked){
                urlPasarela = "https://pruebas.pago.example/api/iniciarPago"

                TS_GlobalAplication.tipoRecarga = "des"
            }

            TS_GlobalAplication.encryptedSharedPref.edit().putString("tipoRecarga"+TS_GlobalAplication.credencialesLogin!!.key,TS_GlobalAplication.tipoRecarga).commit()

            // The queue is taken from the application context, not the fragment.
            val requestQueue = TS_Util.ObtenerCola(requireActivity().applicationContext)

            // Only estado 100 with the fragment still attached opens the payment web view. Any
            // other estado, or a detached fragment, shows the errores array. A JSON failure shows
            // its message.
            val responseListener = Response.Listener<String> { response ->

                try {

                    val horaFin = Calendar.getInstance().timeInMillis

                    val jsonRespuesta = JSONObject(response)

                    val estadoAda = jsonRespuesta.getInt("estado")


                    if (estadoAda == 100 && isAdded) {

                        lyt.visibility = View.GONE

                        val siguientePantalla =
                            Intent(requireActivity().applicationContext, TS_WebViewActivity::class.java)

                        // Passes the payment URL, the document numbers, the amount in cents, the
                        // recharge type, and the start and end times to the web view.
                        siguientePantalla.putExtra("url",jsonRespuesta.getString("urlDePago"))
                        siguientePantalla.putExtra("095",jsonRespuesta.getString("numeroDocumento095"))
                        siguientePantalla.putExtra("909",jsonRespuesta.getString("numeroDocumento909"))
                        siguientePantalla.putExtra("sdo",importeRecarga)
                        siguientePantalla.putExtra("id",jsonRespuesta.getString("numeroDocumentoADASURNET"))
                        siguientePantalla.putExtra("tipo",TS_GlobalAplication.tipoRecarga)
                        siguientePantalla.putExtra("FechaInicio",milisAda)
                        siguientePantalla.putExtra("FechaFin",horaFin)

                        startActivity(siguientePantalla)

                    }else{

                        val errores = jsonRespuesta.getJSONArray("errores").toString()

                        MensajeError(1,errores)

                    }
                }catch (e : JSONException){
                    MensajeError(2,e.message.toString())
                }
                // The button comes back 1.5 s after any response that reaches this listener,
                // whether it was parsed or not.
                Handler().postDelayed({
                    btnAnadirSaldo.isEnabled=true
                }, 1500)
            }



            // Turns a Volley error into text, matching its toString against the Volley error class
            // names; any other error uses the server's errores field from the response body.
            val errorListener = Response.ErrorListener { it ->

                var respuestaErrorServidor = ""
                if (it.toString().contains("com.android.volley.NoConnectionError")) {

                    respuestaErrorServidor="Error App: Sin conexión a internet."

                } else if (it.toString().contains("com.android.volley.TimeoutError")) {

                    respuestaErrorServidor ="Error App: Se agotó el tiempo de espera para conexión con el servidor."

                } else{

                     // A missing network response gives an empty body; JSONObject then throws, and
                     // the error's own toString is shown instead.
                     val bodyString = it.networkResponse?.data?.toString(Charsets.UTF_8) ?: ""

                    try {
                        val jsonRespuesta = JSONObject(bodyString)

                        // optString returns an empty string when the body has no errores key.
                        respuestaErrorServidor=jsonRespuesta.optString("errores");
                    } catch (e: JSONException) {
                        respuestaErrorServidor = it.toString()
                    }

                }
                btnAnadirSaldo.isEnabled=true
                MensajeError(3,respuestaErrorServidor)

                // Registro del fallo con hora de inicio y duración de la petición
                var mensajeProcedimiento = "I=" + TS_Util.MilisAFecha(milisAda) + "|"
                val horaFin = Calendar.getInstance().timeInMillis
                // T holds the time between milisAda and the failure, converted by
                // milisADecimasRedondeadas.
                mensajeProcedimiento += "T=" + TS_Util.milisADecimasRedondeadas(horaFin - milisAda) + "|"
                if (isAdded)
                    // Logs an RFR record with the format version, recharge type, amount in cents
                    // and timing; removeSuffix drops the trailing pipe, and the write is skipped
                    // if the fragment is detached.
                    TS_Util.AlmacenarLogDB(TS_GlobalAplication.credencialesLogin!!,"RFR","","v=1|m=${TS_GlobalAplication.tipoRecarga}|i=$importeRecarga|${mensajeProcedimiento.removeSuffix("|")}",""+TS_Util.ObtenerNombreDispositivo()+"|"+Build.VERSION.SDK_INT,requireActivity().applicationContext,childFragmentManager)

            }



            val jsonRequest = @SuppressLint("SimpleDateFormat")
            object : StringRequest(
                Method.POST, urlPasarela, responseListener, errorListener
            ) {
                // Volley calls this when it encodes the body, so fechaHora is the time of sending,
                // not of building the request.
                override fun getParams(): MutableMap<String, String> {

                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                    val fecha = sdf.format(Calendar.getInstance().time)

                    val params = HashMap<String, String>()
                    params["importe"] = ""+importeRecarga
                    params["usuarioToken"] = "" + TS_GlobalAplication.credencialesLogin!!.idSesion
                    params["idInstalacion"]="" + TS_GlobalAplication.idInstalacionApp
                    params["idSesion"]="" + TS_GlobalAplication.credencialesLogin!!.idSesion
                    params["idUsuario"] = TS_GlobalAplication.usuarioActual!!.id.toString()
                    params["fechaHora"]= fecha
                    params["usuario"]= TS_GlobalAplication.credencialesLogin!!.usuario
                    params["clv"]= TS_GlobalAplication.credencialesLogin!!.pass

                    return params
                }

                override fun getBodyContentType(): String {
                    return "application/x-www-form-urlencoded"
                }
            }
            // A 50 s timeout with zero retries means Volley never resends the payment start on its
            // own.
            jsonRequest.retryPolicy = DefaultRetryPolicy(
                TimeUnit.SECONDS.toMillis(50).toInt(), 0, 1F
            )

            requestQueue.add(jsonRequest)

            // Set right after queuing; Volley delivers callbacks on the main thread later, so both
            // listeners read this value and not an earlier one.
            milisAda = Calendar.getInstance().timeInMillis
        }
    }

    /**
     * Returns whether the amount string may be recharged, setting or clearing the field error.
     * Users who pass PuedeDebugAvanzado skip every check when the app is in debug mode.
     */
    fun ImporteCorrecto(sa:String):Boolean{

        if(TS_Util.PuedeDebugAvanzado(TS_GlobalAplication.usuarioActual!!.perfil)&&TS_Util.AppEnDebug()){
            return true
        }


        // Amounts are in cents. Example: a balance of 45000 (450 euros) leaves 5000, so 60 euros,
        // which is 6000 cents, is rejected.
        val maxCantida = 50000 -  TS_GlobalAplication.saldoUsuario

        val importeDouble = sa.toDouble()

        // At or above the cap no recharge is allowed at all, whatever the amount.
        if (TS_GlobalAplication.saldoUsuario >= 50000){

            tlAnadirSaldo.error = "El saldo máximo en cuenta son 500 euros, no puede recargar más"
            return false
        }else if (importeDouble< 0.01){

            tlAnadirSaldo.error = "La recarga mínima es de 1 céntimo"
            return false
        }else if ((importeDouble * 100)>maxCantida){

            tlAnadirSaldo.error = "La recarga máxima es de ${TS_Util.SaldoDecimal(maxCantida, anyadirEuro = false)} euros"
            return false
        }else if (importeDouble.toString().contains(".")) {

            if (importeDouble.toString().split(".")[1].length > 2) {
                tlAnadirSaldo.error = "Solo se permiten 2 decimales"
                return false
            }else{
                tlAnadirSaldo.error = null
                return true
            }

        }else{
            tlAnadirSaldo.error = null
            return true
        }

    }

    /**
     * Método para mostrar un mensaje de error
     * @param tipo Tipo Error
     * @param mensaje
     */
    fun MensajeError(tipo: Int,mensaje:String){

        // Hides the loading layout even when the fragment is detached; the dialog is only shown
        // while it is attached.
        lyt.visibility = View.GONE

        if (isAdded)
            TS_dialog_mensaje.newInstance("Información", mensaje).show(
            childFragmentManager,
            "DialogVerTransaccion"
        )

    }

    /**
     * Método para asignar los datos al TextBox del Saldo
     * @param cantidad
     */
    fun SetTextoSaldo(cantidad: String) {

        // Replaces the field text and moves the cursor to its end, so further typing appends.
        tlAnadirSaldo.editText!!.setText(cantidad.toString())
        tlAnadirSaldo.editText!!.setSelection(tlAnadirSaldo.editText!!.text?.length ?: 0);

    }

    var emularAda: Boolean = false

    /**
     * Hides the keyboard only if the activity has a focused view, whose window token the call
     * needs.
     */
    fun Activity.hideSoftKeyboard() {
        currentFocus?.let {
            val inputMethodManager = ContextCompat.getSystemService(this,InputMethodManager::class.java)!!
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Binds every view field and, in debug mode only, shows the endpoint selector and the
     * clipboard buttons.
     */
    fun InicializarVariables(rootView: View) {
        tlAnadirSaldo = rootView.findViewById(R.id.TS_tlMonederoAnadirSaldo)
        txtSaldo = rootView.findViewById(R.id.TS_txtMonederoSaldoDisponible)
        btnAnadirSaldo = rootView.findViewById(R.id.TS_btnMonederoAnadirSaldo)
        lyt = rootView.findViewById(R.id.ts_llytMonederoLoad)
        btn5 = rootView.findViewById(R.id.ts_btnRec5)
        btn10 = rootView.findViewById(R.id.ts_btnRec10)
        btn15 = rootView.findViewById(R.id.ts_btnRec15)
        btn20 = rootView.findViewById(R.id.ts_btnRec20)
        btn8 = rootView.findViewById(R.id.ts_btnRec8)
        btn30 = rootView.findViewById(R.id.ts_btnRec30)
        btn25 = rootView.findViewById(R.id.ts_btnRec25)
        btn50 = rootView.findViewById(R.id.ts_btnRec50)

        radioGrupo = rootView.findViewById(R.id.TS_rgMonederoTipoAda)
        radioEmuADA = rootView.findViewById(R.id.TS_rbMonederoAdaEmu)
        radioDesAda = rootView.findViewById(R.id.TS_rbMonederoAdaDes)
        radioProAda = rootView.findViewById(R.id.TS_rbMonederoAdaProd)

        txtTarjetaCopiada = rootView.findViewById(R.id.TS_txtMonederoCopiado)
        btnTarjeta1 = rootView.findViewById(R.id.TS_btnMonederoT1)
        btnTarjeta3ds = rootView.findViewById(R.id.TS_btnMonederoT2)
        btnTarjetaReal = rootView.findViewById(R.id.TS_btnMonederoTReal)

        if (TS_Util.UsuarioEnDebug()){

            radioGrupo.visibility = View.VISIBLE
            txtTarjetaCopiada.visibility = View.VISIBLE
            btnTarjeta1.visibility = View.VISIBLE
            btnTarjeta3ds.visibility = View.VISIBLE
            btnTarjetaReal.visibility = View.VISIBLE

            btnTarjeta1.setOnClickListener{
                // Copies the fixed string for this button and updates the label.
                copiarPortapapeles("4548814479727229","Tarjeta SIN 3ds copiada")
                txtTarjetaCopiada.text = "Tarjeta SIN 3ds copiada"
            }
            btnTarjeta3ds.setOnClickListener{
                copiarPortapapeles("4918019199883839","Tarjeta CON 3ds copiada")
                txtTarjetaCopiada.text = "Tarjeta CON 3ds copiada"
            }
            btnTarjetaReal.setOnClickListener{

                // Reads the stored string for the current user; an empty value is still copied,
                // but the label reports the error.
                val tarjetaRealAlmacenada = TS_GlobalAplication.encryptedSharedPref.getString("treal"+TS_GlobalAplication.credencialesLogin!!.key,"")!!

                copiarPortapapeles(tarjetaRealAlmacenada,"Tarjeta Almacenada copiada")

                if (tarjetaRealAlmacenada != ""){
                    txtTarjetaCopiada.text = "Tarjeta Real Almacenada copiada"
                }else{
                    txtTarjetaCopiada.text = "ERROR: No hay Tarjeta Real Almacenada"

                }

            }

            val tipoRecar = TS_GlobalAplication.encryptedSharedPref.getString("tipoRecarga"+TS_GlobalAplication.credencialesLogin!!.key,"")

            // Any saved value other than emu or des, including none, selects production.
            when(tipoRecar){
                "emu" -> {
                    radioEmuADA.isChecked = true
                }
                "des" -> {
                    radioDesAda.isChecked = true
                }
                else -> {
                    radioProAda.isChecked = true
                }
            }


        }


    }

    fun copiarPortapapeles(text:String,mensaje:String) {
        val clipboard: ClipboardManager =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Puts the text on the clipboard as plain text labelled Copied Text, replacing the current
        // primary clip.
        val clip: ClipData = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)

    }

    /**
     * Opens TS_MensajeRecargaActivity with estado 101 and FLAG_ACTIVITY_CLEAR_TOP. Most other
     * extras are empty strings.
     */
    fun webviewCorrecto(){

        val intentMostrarHistorial = Intent(context, TS_MensajeRecargaActivity::class.java)
        val horaFin = Calendar.getInstance().timeInMillis
        // Appends R, the time since fechaInicioPeticion, to the shared top-level log string before
        // it is passed as the mensaje extra.
        mensajeProcedimiento += "R=" + TS_Util.milisADecimasRedondeadas(horaFin - fechaInicioPeticion) + "|"

        intentMostrarHistorial.putExtra("key", numeroDocumetoAda)
        intentMostrarHistorial.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intentMostrarHistorial.putExtra("estado", 101)
        intentMostrarHistorial.putExtra("numeroDocumentoADASURNET", "")
        intentMostrarHistorial.putExtra("095", "")
        intentMostrarHistorial.putExtra("referenciaPagoTS", "")
        intentMostrarHistorial.putExtra("importe", "500")
        intentMostrarHistorial.putExtra("errores", "")
        intentMostrarHistorial.putExtra("fechaHoraTS", "")
        intentMostrarHistorial.putExtra("nif", "")
        intentMostrarHistorial.putExtra("ip", "")
        intentMostrarHistorial.putExtra("infoSPMT_fec", "")
        intentMostrarHistorial.putExtra("infoSPMT_coderr", "")
        intentMostrarHistorial.putExtra("infoSPMT_descerr", "")
        intentMostrarHistorial.putExtra("infoSPMT_msj", "")
        intentMostrarHistorial.putExtra("infoSPMT_sdo", "")
        intentMostrarHistorial.putExtra("mensaje", mensajeProcedimiento)
        startActivity(intentMostrarHistorial)

    }


}
