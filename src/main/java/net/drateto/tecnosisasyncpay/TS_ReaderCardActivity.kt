/*
 * Runs the NFC ticket-sale screen. It enables and starts Ts_HostApduService, passing the owner's
 * balance, token, previous ticket and an error byte as intent extras. It then reacts to the
 * outcomes the service broadcasts back. Each "datos" outcome repaints the coloured ripples and
 * status texts. A finished sale or cancellation also updates the session totals, persists the
 * ticket and its token pair, and may start a multiple upload of queued tokens. A one-second
 * runnable watches the NFC adapter and the token lifetime. MandarTokensMultiple and SolicitarToken
 * share conexionOcupada and enviandoToken so their requests do not overlap. A connectivity
 * receiver denies the service while mobile data is off and restores it when connectivity returns.
 */
package net.drateto.tecnosisasyncpay

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.skyfishjy.library.RippleBackground
import net.drateto.drateto_nfc_emulator.Billete
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_MovimientoSesion
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_mensaje
import net.drateto.tecnosisasyncpay.Objects.TS_TokenBillete
import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.credencialesLogin
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.encryptedSharedPref
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.listaBilletesSession
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.saldoUsuario
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.ultimoTokenSaldo
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.usuarioActual
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class TS_ReaderCardActivity : TS_BaseActivity() {
    /**
     * Every lateinit view below is bound in InicializarVariables, which onCreate runs first. A
     * listener or method that touches one of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rippleImgR:RippleBackground
    private lateinit var rippleImgG:RippleBackground
    private lateinit var rippleImgB:RippleBackground
    private lateinit var rippleImgY:RippleBackground
    private lateinit var rippleImgO:RippleBackground
    private lateinit var txtNumViajerosT:TextView
    private lateinit var imgTknRenew:ImageView
    private lateinit var txtProgreso:TextView
    private lateinit var txtLinea: TextView
    private lateinit var txtImporte: TextView
    private lateinit var txtNoBillete:TextView
    private lateinit var txtIdentificador: TextView
    private lateinit var llDatosBillete: LinearLayout
    private lateinit var txtBilleteObtenido: TextView
    private lateinit var txtMsg: TextView
    private lateinit var txtSaldo:TextView
    private lateinit var txtTransmitirDatos:TextView
    private lateinit var txtSinConexion:TextView
    private lateinit var btnTkn:Button
    private lateinit var txtCaducidad:TextView
    private lateinit var txtTiempoDispone:TextView
    private lateinit var cardviewlog: CardView
    private lateinit var cardviewSaldo: CardView
    private lateinit var swcMultiple: Switch
    private lateinit var layoutLog: LinearLayout
    private lateinit var scrollLog: ScrollView
    private lateinit var btnLog: Button
    private lateinit var debugMandarTokens:Switch
    private lateinit var btnLimpiarLog:Button
    private lateinit var txtActualizado:TextView
    private lateinit var llIdUsuario: LinearLayout
    private lateinit var txtTotal:TextView
    /**
     * SolicitarToken sets this to 1 and MandarTokensMultiple sets it to 2. Each response handler
     * puts it back to 0. The balance timer only starts a refresh while it is 0, and the exit
     * runnable waits for 0 before leaving the screen.
     */
    private var conexionOcupada: Int = 0
    //0 libre
    //1 token
    //2 envío multiple
    private var estadoToken: Int = 0
    /**
     * Comes from the "incompleta" extra. It makes LinkPerdido and DesactivadoPorDeseleccion show
     * the yellow ripple instead of the blue one.
     */
    private var operacionIncompleta: Boolean = false
    private var estadoConexion: Int = 0
    private var datosHabilitados: Boolean = false
    private var wifiHabilitado: Boolean = false
    /**
     * Starts at creation time. The renew button only acts when TS_Util.YaPuedeRefrescar accepts
     * this timestamp, and each accepted press resets it to now.
     */
    private var fechaUltimoCooldown: Long = Calendar.getInstance().timeInMillis
    private var networkStateReceiver: BroadcastReceiver? = null
    private var NotifyHCEDataReceiver: BroadcastReceiver? = null
    private lateinit var apduService: Intent
    private var extras: Bundle? = null
    /**
     * Counts the sales completed on this screen. A cancellation lowers it but never below 0.
     * FinalizarVenta compares it with numPasajeros to decide when to leave.
     */
    private var picadasCorrectas: Int = 0
    private var networkStateFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    private val hceNotificationsFilter = IntentFilter("net.drateto.tecnosisasyncpay.action.NOTIFY_HCE_DATA")
    /**
     * The timer sets this false when the NFC check fails. It sets it back to true once the adapter
     * reports enabled, which avoids re-checking through the dialog-based path on every tick.
     */
    private var nfcActivo: Boolean = true
    /**
     * Net amount shown in txtTotal. DibujarBillete adds sales, subtracts cancellations and clamps
     * the result at 0. For example, a sale of 150 followed by two cancellations of 150 gives 150,
     * then 0, then -150, which is clamped back to 0.
     */
    var suma: Int = 0
    /**
     * Read from the "debugChkOffline" preference. When it is true, CambioDatos never denies the
     * service for missing mobile data.
     */
    private var ignorarDatosObligatorios: Boolean = false
    /**
     * While this is true, IniciarServicio returns at once and onResume does not register the HCE
     * receiver. Only CambioDatos clears it.
     */
    private var servicioCanceladoPorDatos: Boolean = false
    /**
     * Set by an "Operacion Fallida" broadcast. The next timer tick that finds conexionOcupada at 0
     * clears it and forces a token refresh.
     */
    var tokenInvalidado: Boolean = false
    /**
     * Keeps the forzar argument so that the follow-up MandarTokensMultiple call, made after a
     * successful batch, requests a token the same way.
     */
    var forzarPedirToken: Boolean = false
    /**
     * Re-entry guard for MandarTokensMultiple. It is true only while a batch request is
     * outstanding, so overlapping timer ticks or button presses do nothing.
     */
    var enviandoToken: Boolean = false

    /**
     * With the default flag, this also draws the current connectivity state and runs CambioDatos
     * at once. The screen therefore reflects the data state without waiting for the first
     * broadcast.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver?, filter: IntentFilter, flag: Int = Context.RECEIVER_NOT_EXPORTED) {
        registerReceiver(receiver, filter, flag)
        if(flag == Context.RECEIVER_NOT_EXPORTED) {
            val estadoConexion = TS_Util.getConnectivityStatusString(applicationContext)
            TS_Util.DibujarEstadoConexion(txtSinConexion, estadoConexion)
            CambioDatos(estadoConexion, applicationContext)
        }
    }

    /**
     * InicializarVariables must run before ActivarConfiguracionesDebug and the text assignments,
     * because those use the views it binds. Both receivers are built here but only registered in
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ts_reader_card)

        TS_Util.AgregarTxtViewErrorServidor(applicationContext, findViewById(R.id.TS_CLReader))
        if(TS_GlobalAplication.servidorSinResponder) {
            TS_Util.MostrarErrorServidor()
        }
        TS_Util.ControlarExcepcionesDesconocidas(applicationContext)

        InicializarVariables()

        ActivarConfiguracionesDebug()

        supportActionBar!!.title = getString(R.string.TS_NuevoViaje)

        txtProgreso.text = resources.getString(R.string.TS_AcerqueLector)

        txtSaldo.text = TS_Util.SaldoDecimal(saldoUsuario, true)

        rippleImgB.startRippleAnimation()

        // An incoming previous-ticket token seeds billPrev. IniciarServicio passes it on to the
        // service as "billetePrevio".
        if(intent.hasExtra("billPrev"))
            billPrev = intent.getStringExtra("billPrev").toString()

        apduService = Intent(this, Ts_HostApduService::class.java)

        // The HCE service component is enabled before anything starts it. DONT_KILL_APP keeps this
        // process alive while the component state changes.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, "net.drateto.tecnosisasyncpay.Ts_HostApduService"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        NotifyHCEDataReceiver = ObtenerBroadcastReceiver()
        networkStateReceiver = ObtenerNetworkReceiver()

        // usuarioActual must already be set. The !! throws a NullPointerException if it is not.
        val usuario = usuarioActual
        txtIdentificador.text = usuario!!.id

    }

    /**
     * Chooses how the service starts. With no token, it requests one, and the token callback
     * starts the service. With an expired or auto-refreshable token, it forces an
     * upload-then-refresh. Otherwise it starts the balance timer and the service directly.
     */
    override fun onResume() {
        super.onResume()

        RegistrarReceiver(networkStateReceiver, networkStateFilter)
        // The HCE receiver stays unregistered while the service is denied for missing data.
        // RestaurarServicioNFC registers it again later.
        if(!servicioCanceladoPorDatos) {
            registerReceiver(NotifyHCEDataReceiver, hceNotificationsFilter, Context.RECEIVER_NOT_EXPORTED)
        }

        // When the server is marked unresponsive, the service is started straight away with the
        // token data it already holds, without waiting for a refresh.
        if(TS_GlobalAplication.servidorSinResponder) {
            IniciarServicio("IniReceiver")
        }

        if(TS_GlobalAplication.ultimoTokenSaldo == null) {
            SolicitarToken(true)
        } else {
            if(TS_Util.TokenCaducado(encryptedSharedPref, ultimoTokenSaldo!!) || TS_Util.TokenAutoRefrescable(ultimoTokenSaldo!!)) {
                MandarTokensMultiple(applicationContext, true)
            } else {
                DibujarVentanaSaldo()
                IniciarServicio("IniReceiver")
            }
        }

    }

    /**
     * Stops the balance timer and the HCE service whenever the screen is no longer visible.
     * onResume rebuilds both.
     */
    override fun onStop() {
        super.onStop()

        if(runnable != null){
            handler.removeCallbacks(runnable!!)
        }
        DeshabilitarServiciosNFC()
    }

    override fun onDestroy() {
        super.onDestroy()

        // onDestroy repeats the onStop cleanup. The try below absorbs the exception
        // unregisterReceiver throws when onPause has already removed the network receiver.
        if(runnable != null){
            handler.removeCallbacks(runnable!!)
        }
        DeshabilitarServiciosNFC()

        try {
            unregisterReceiver(networkStateReceiver)
        } catch (e: Exception) {

        }
    }

    /**
     * The network receiver is registered in onResume and removed here, so connectivity changes are
     * only handled while the screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()

        try {
            unregisterReceiver(networkStateReceiver)
        } catch (e: Exception) {

        }
    }

    /**
     * super finishes the activity. IrPantallaPrincipal also stops the HCE service and unregisters
     * its receiver.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        agregarLog("servicio cerrado por botón atrás", true)
        IrPantallaPrincipal()
    }

    /**
     * Every broadcast from the service goes to RespuestaServicioRecibida, which reads the result
     * from its extras.
     */
    fun ObtenerBroadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(contxt: Context, intent: Intent?) {
                RespuestaServicioRecibida(intent)
            }
        }
    }

    /**
     * This is called from several paths, so the receiver may already be unregistered. The try
     * absorbs the IllegalArgumentException that unregisterReceiver throws in that case.
     */
    fun DeshabilitarServiciosNFC() {
        stopService(apduService)
        agregarLog("servicio detenido", true)
        try {
            unregisterReceiver(NotifyHCEDataReceiver)
        } catch (e: Exception) {

        }
    }

    /**
     * The token passed in takes priority. An empty string falls back to the last stored balance
     * token, or none when no token could be had. lenTrozo defaults to 246 when the user has no
     * stored value.
     */
    fun IniciarServicio(motivo: String, tokenPropietario: String = "") {
        // While mobile data is missing the service stays denied; CambioDatos restores it.
        if(servicioCanceladoPorDatos) return

        // apduService is one reused Intent, so an extra that is not overwritten keeps its value
        // from the previous start. For example, an empty motivo leaves the last reason in place.
        if(motivo != "") apduService.putExtra("motivo", motivo)

        apduService.putExtra("saldoPropietario", saldoUsuario)
        // An explicit token, such as the one LinkPerdido passes to resume an incomplete operation,
        // wins over the stored balance token.
        if(tokenPropietario != "") {
            apduService.putExtra("tokenPropietario", tokenPropietario)
        } else {
            apduService.putExtra("tokenPropietario", ultimoTokenSaldo?.tokenString ?: "")
        }
        apduService.putExtra("billetePrevio", billPrev)
        // A missing installation id is sent as 0.
        apduService.putExtra("idInstalacion", encryptedSharedPref.getInt("idInstalacion", 0))
        apduService.putExtra("lenTrozo", encryptedSharedPref.getInt("protSeleccionado"+credencialesLogin!!.key, 246))
        apduService.putExtra("multiple", swcMultiple.isChecked)
        // Sends the current token and connectivity problem flags as one byte. The byte is 0
        // whenever estadoToken is 0.
        apduService.putExtra("errorToken", prepararByteInfoError())
        startService(apduService)
        agregarLog("servicio iniciado", true)
    }

    /**
     * Stores the extras in the field that the outcome handlers read. A broadcast carrying "datos"
     * is logged and dispatched by its value, and a value not listed here is only logged. A
     * broadcast carrying "error" instead is written to the log store as a CrashApduService report.
     */
    fun RespuestaServicioRecibida(intent: Intent?) {

        extras = intent!!.extras

        if (extras != null) {
            if(extras!!.getString("datos") != null) {

                val pasos = extras!!.getString("logPasos", "")
                val datos = extras!!.getString("datos", "Venta Fallida")
                AgregarPasosLog(pasos, datos)
                when(datos) {
                    "Link Perdido" -> LinkPerdido(intent)
                    "Venta Finalizada" -> FinalizarVenta(intent, pasos, false)
                    "Billete Anulado" -> FinalizarVenta(intent, pasos, true)
                    "Operacion Fallida" -> InvalidarToken(intent)
                    "Venta Fallida" -> ErrorVenta(intent)
                    "Desactivado" -> DesactivadoPorDeseleccion(intent)
                }
            } else if(extras!!.getString("error") != null) {

                // Builds the crash report from the error text and stack trace. It appends the
                // service's step log when one is present.
                var texto = "Ha ocurrido un error: \n" + extras!!.getString("error") +
                    " \n Traza del error: \n"+extras!!.getString("stack")
                if(extras!!.getString("logPasos") != "") {
                    texto += "\n Los pasos del servicio fueron los siguientes: \n"+extras!!.getString("logPasos")
                }

                TS_Util.AlmacenarLog(credencialesLogin!!, "CrashApduService", texto, applicationContext, supportFragmentManager)
            }
        }
    }

    /**
     * Handles a completed sale, or a cancellation when anulado is true. It updates the balance,
     * session counters and both ticket lists, then persists the ticket, the last-ticket summary
     * and the token pair. It decides whether the screen should exit and may trigger an upload of
     * queued tokens.
     */
    fun FinalizarVenta(intent: Intent, pasos: String, anulado: Boolean) {

        val inicioFinVenta = System.currentTimeMillis()
        var duracionTransmision = ""

        // The transmission time reported by the service only appears in the message in debug
        // builds.
        if(TS_Util.AppEnDebug())
            duracionTransmision = " ("+extras!!.getLong("duracion", 0)+"ms)"

        rippleImgG.stopRippleAnimation()
        rippleImgB.stopRippleAnimation()
        rippleImgR.stopRippleAnimation()
        rippleImgY.stopRippleAnimation()
        rippleImgO.stopRippleAnimation()

        // The service's "saldo" replaces the local balance. If the extra is missing, the balance
        // becomes 0.
        saldoUsuario = extras!!.getInt("saldo",0)
        txtSaldo.text = TS_Util.SaldoDecimal(saldoUsuario, true)
        val numViajeros = extras!!.getInt("numeroViajeros")
        // The "billete" extra must be a serialized Billete, or this cast throws.
        val billete = extras!!.getSerializable("billete") as Billete
        if(anulado) {
            // A cancellation lowers the session total by the ticket amount and counts as a
            // cancellation. The ticket is still added to both lists so the history shows it.
            TS_GlobalAplication.totalSesion -= billete.importe!!
            TS_GlobalAplication.anulacionesSesion++
            listaBilletesSession.add(billete)
            listaBilletesVentana.add(billete)
            rippleImgO.startRippleAnimation()
            txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_orange, theme)
            txtProgreso.text = "Billete Anulado"
            txtMsg.text = "Billete anulado Correctamente"
            txtMsg.setTextColor(getColor(R.color.TS_OrangeRed))
            if(picadasCorrectas > 0) picadasCorrectas--
        } else {
            TS_GlobalAplication.totalSesion += billete.importe!!
            TS_GlobalAplication.billetesSession++
            listaBilletesSession.add(billete)
            listaBilletesVentana.add(billete)
            rippleImgG.startRippleAnimation()
            txtMsg.text = "Billete Adquirido"+duracionTransmision
            txtMsg.setTextColor(getColor(R.color.TS_CTgreen))
            txtProgreso.text = resources.getString(R.string.TS_SepareLector)
            txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_green, theme)
            picadasCorrectas++
        }
        // Gives a 50 ms beep and a 500 ms vibration, each only when its preference is on.
        reproducirBeep(50)
        vibrar(500)

        val tokenUsuario = extras!!.getString("tokenPropietario","")
        billete.tokenPropietario = tokenUsuario

        val tokenServidor = extras!!.getString("tokenServidor", "")
        billete.tokenServidor = tokenServidor

        // Pairs the owner token with the server token returned for this sale. The pair is kept in
        // the ticket, in memory and in the persisted list.
        val tokenPar = TS_TokenPar(billete.tokenPropietario, billete.tokenServidor)
        billete.toknPar = tokenPar
        TS_GlobalAplication.ultimoTokenBillete = TS_TokenBillete(billete.tokenServidor)
        // The server token becomes the previous-ticket value for the next service start and is
        // persisted under "billetePrevio".
        billPrev = billete.tokenServidor
        val parsedDate = TS_Util.stringDateToDateParse(billete.fechaBillete)
        billete.fechaBillete = parsedDate
        DibujarBillete(billete)
        val editor = encryptedSharedPref.edit()
        val gson = Gson()
        val billJsonString = gson.toJson(billete)

        // Every key is suffixed with the login key, so each user keeps separate last-ticket,
        // balance and passenger data.
        editor.putString("UltBill"+credencialesLogin!!.key, billJsonString)
        // Home's last-ticket line: the tickets and the net total that this screen shows.
        editor.putString("UltBillNumViaj"+credencialesLogin!!.key, picadasCorrectas.toString())
        editor.putString("UltBillSuma"+credencialesLogin!!.key, TS_Util.SaldoDecimal(suma, true))
        editor.putInt("saldo"+credencialesLogin!!.key, saldoUsuario)
        editor.putString("billetePrevio"+credencialesLogin!!.key, billPrev)

        // commit() writes all the edits above synchronously in one batch.
        editor.putInt("numeroViajeros"+credencialesLogin!!.key,numViajeros).commit()

        // The token-pair list is a read-modify-write of one JSON array stored under "tknlist". If
        // it is blank, it starts from an empty list.
        val sharedPreferences = TS_GlobalAplication.encryShPrefTokenPar

        val jsonTokenPar = sharedPreferences.getString("tknlist", "")
        var tokenParList: List<TS_TokenPar> = listOf()

        // Si el JSON no está vacío, deserializarlo a la lista de objetos
        if (!jsonTokenPar.isNullOrBlank()) {
            // Supplies the generic list type Gson needs to rebuild the List<TS_TokenPar>.
            val listType = FinalizarVentaTokenListType().type
            tokenParList = GsonBuilder().create().fromJson(jsonTokenPar, listType)
        }

        // Convertir la lista a una lista mutable para agregar el nuevo objeto
        val mutableTokenParList = tokenParList.toMutableList()
        mutableTokenParList.add(tokenPar)
        // Serializar la lista a un nuevo string JSON
        val nuevoJson = Gson().toJson(mutableTokenParList)

        // Guardar el nuevo JSON en SharedPreferences
        val editorTokenPar = sharedPreferences.edit()
        editorTokenPar.putString("tknlist", nuevoJson)
        editorTokenPar.apply()
        // The in-memory list receives the same pair that was just persisted.
        TS_GlobalAplication.listaTokenPar.add(tokenPar)

        // Removes the outcome marker from this intent so it is not handled as a finished sale
        // again.
        intent.removeExtra("datos")

        val finFinVenta = System.currentTimeMillis()
        AgregarPasosLog("DURACION GRABACION FIN VENTA: "+(finFinVenta-inicioFinVenta), "")
        // The service separates its steps with "·#·". These are turned into line breaks for the
        // stored log.
        val pasosLog = pasos.replace("·#·", System.lineSeparator())
        TS_Util.AlmacenarLog(
            credencialesLogin!!,
            "app",
            pasosLog,
            applicationContext,
            supportFragmentManager
        )
        // Decides when the screen is done. In single mode numPasajeros is 1, so the first sale
        // ends it. A cancellation with no sales left also ends it in single mode. In multiple mode
        // numPasajeros is 99, so only that many sales end it.
        if(numPasajeros == picadasCorrectas || (numPasajeros == 1 && picadasCorrectas == 0 && anulado)) {
            TS_GlobalAplication.todosVendidos = true
            // Polls once a second while a request is in flight and the server is responsive. Once
            // the connection is free, it waits one more second and then leaves the screen.
            runnableExit = object : Runnable {
                override fun run() {
                    if(conexionOcupada != 0 && !TS_GlobalAplication.servidorSinResponder) {
                        handlerExit.postDelayed(this, 1000)
                    } else {
                        Handler().postDelayed(Runnable {
                            IrPantallaPrincipal()
                            handlerExit.removeCallbacks(runnableExit!!)
                        }, 1000)
                    }
                }
            }
            runnableExit!!.run()
        }

        // Starts a multiple upload only when exactly one token is queued. Larger queues are left
        // to the other triggers.
        val tokensEnviarPendientes = TS_Util.numTokensEnCola()
        AgregarPasosLog("Tokens a enviar pendientes: "+tokensEnviarPendientes, "")
        if(tokensEnviarPendientes == 1) {
            MandarTokensMultiple(applicationContext)
        }
    }

    /**
     * Maps the service error message to a short user text for insufficient or outdated balance,
     * shows the red state with a 500 ms beep, and restarts the service so another attempt can
     * follow.
     */
    fun ErrorVenta(intent: Intent) {
        var mensajeError = extras!!.getString("msgError", "")

        if(mensajeError.indexOf("Saldo insuficiente") > -1) mensajeError = "Saldo insuficiente, recárguelo"
        else if(mensajeError.indexOf("Saldo obsoleto") > -1) mensajeError = "Saldo caducado, actualícelo"

        reproducirBeep(500)
        rippleImgG.stopRippleAnimation()
        rippleImgB.stopRippleAnimation()
        rippleImgR.startRippleAnimation()
        rippleImgY.stopRippleAnimation()
        rippleImgO.stopRippleAnimation()
        txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_red, theme)
        txtProgreso.text = resources.getString(R.string.TS_BilleteFallido)
        txtMsg.text = mensajeError
        txtMsg.setTextColor(getColor(R.color.TS_redError))

        IniciarServicio("ErrVenta")
    }

    /**
     * The contact was lost. If the operation was incomplete, the service restarts with the owner
     * token the service reported, so the same operation can resume. Otherwise it shows the ready
     * state and falls back to the stored balance token.
     */
    fun LinkPerdido(intent: Intent) {

        operacionIncompleta = intent.getBooleanExtra("incompleta", false)
        val tokenUsuario = extras!!.getString("tokenPropietario","")

        rippleImgR.stopRippleAnimation()
        rippleImgG.stopRippleAnimation()
        rippleImgO.stopRippleAnimation()

        if(operacionIncompleta) {
            rippleImgB.stopRippleAnimation()
            rippleImgY.startRippleAnimation()
            txtProgreso.text = resources.getString(R.string.TS_OperacionIncompleta)
            txtMsg.text = ""
            txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_yellow, theme)

            IniciarServicio("LinkPerdido", tokenUsuario!!)
        } else {
            rippleImgB.startRippleAnimation()
            rippleImgY.stopRippleAnimation()
            txtProgreso.text = resources.getString(R.string.TS_AcerqueOtra)
            txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_blue, theme)

            IniciarServicio("LinkPerdido")
        }
    }

    /**
     * Shows yellow or blue ripples depending on whether the operation was incomplete. The counter
     * background is blue in both cases, and the service is then restarted.
     */
    fun DesactivadoPorDeseleccion(intent: Intent) {
        operacionIncompleta = intent.getBooleanExtra("incompleta", false)

        rippleImgR.stopRippleAnimation()
        rippleImgG.stopRippleAnimation()
        rippleImgO.stopRippleAnimation()
        if(operacionIncompleta) {
            rippleImgB.stopRippleAnimation()
            rippleImgY.startRippleAnimation()
        } else {
            rippleImgB.startRippleAnimation()
            rippleImgY.stopRippleAnimation()
        }
        txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_blue, theme)
        txtProgreso.text = resources.getString(R.string.TS_AcerqueOtra)

        IniciarServicio("Deseleccion")
    }

    /**
     * Only raises the flag. The balance timer acts on it once no request is in flight.
     */
    fun InvalidarToken(intent: Intent) {
        tokenInvalidado = true
    }

    /**
     * Stops the service and its receiver, then shows a red X with the reason. The service stays
     * off until RestaurarServicioNFC or IniciarServicio runs again.
     */
    fun DenegarServicioNFC(motivo: String) {

        DeshabilitarServiciosNFC()

        rippleImgG.stopRippleAnimation()
        rippleImgB.stopRippleAnimation()
        rippleImgR.stopRippleAnimation()
        rippleImgY.stopRippleAnimation()
        rippleImgO.stopRippleAnimation()

        txtNumViajerosT.visibility = View.VISIBLE
        txtNumViajerosT.text = "X"
        txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_red, theme)
        txtProgreso.text = "Acción denegada"
        txtMsg.text = motivo
        txtMsg.setTextColor(getColor(R.color.TS_redError))
    }

    fun RestaurarServicioNFC() {

        // Registers the HCE receiver again, which DenegarServicioNFC had removed.
        registerReceiver(NotifyHCEDataReceiver, hceNotificationsFilter, Context.RECEIVER_NOT_EXPORTED)

        rippleImgB.startRippleAnimation()

        txtNumViajerosT.background = resources.getDrawable(R.drawable.circle_style_blue, theme)
        // The counter stays hidden until the first sale on this screen.
        if(picadasCorrectas == 0) {
            txtNumViajerosT.visibility = View.GONE
        }

        txtProgreso.text = resources.getString(R.string.TS_AcerqueLector)
        txtMsg.text = ""

        txtNumViajerosT.text = picadasCorrectas.toString()

        IniciarServicio("IniReceiver")
    }

    /**
     * Holds only the tickets from this screen, for the total dialog. listaBilletesSession collects
     * the tickets for the whole session.
     */
    var listaBilletesVentana = mutableListOf<Billete>()
    /**
     * Chooses sale or cancellation from the ticket's own esAnulacion flag and updates suma to
     * match. The shown amount is negative for a cancellation.
     */
    fun DibujarBillete(bill: Billete) {
        txtNumViajerosT.visibility = View.VISIBLE
        llDatosBillete.visibility = View.VISIBLE
        txtNoBillete.visibility = View.GONE
        txtLinea.text = bill.nomLin
        if(bill.esAnulacion) {
            txtBilleteObtenido.text = "Anulación Realizada:"
            txtBilleteObtenido.setTextColor(getColor(R.color.TS_OrangeRed))
            suma-=bill.importe!!
            txtImporte.text = TS_Util.SaldoDecimal(-bill.importe!!, true)
        } else {
            txtBilleteObtenido.text = "Último Billete:"
            txtBilleteObtenido.setTextColor(getColor(R.color.TS_CTdarkgreen))
            suma+=bill.importe!!
            txtImporte.text = TS_Util.SaldoDecimal(bill.importe!!, true)
        }
        txtNumViajerosT.text = picadasCorrectas.toString()
        if(suma < 0) suma = 0
        txtTotal.text = TS_Util.SaldoDecimal(suma, true)
    }

    private var billPrev: String = ""
    /**
     * The swcMultiple listener sets this to 1 or 99. FinalizarVenta compares it with
     * picadasCorrectas.
     */
    private var numPasajeros = 1
    val handler = Handler()
    var runnable: Runnable? = null
    var runnableExit: Runnable? = null
    val handlerExit = Handler()
    var tiempoDuracion:Long = 0

    /**
     * A single ToneGenerator on the music stream at maximum volume is reused for every beep.
     */
    private val toneGen1 = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    private var vibracion:Boolean = true
    private var sonido:Boolean = true

    /**
     * Replaces any running timer with a new one-second loop. Each tick checks the NFC adapter,
     * then either starts a refresh or repaints the remaining token time. The refresh branches do
     * not repost the loop, so it stays stopped until a token callback calls this method again.
     */
    fun DibujarVentanaSaldo() {

        val txtBilleteVigente = resources.getString(R.string.TS_BilleteValido)
        val txtSinBillete = resources.getString(R.string.TS_BilleteCaducado)

        txtActualizado.text = getString(R.string.TS_Actualizado)+" "+TS_Util.dateToString(Date())

        // Requires ultimoTokenSaldo to be set, or the !! throws. The callers here only call this
        // after checking for a token or after a token reply.
        var caducidadMilis = TS_Util.ObtenerTiempoCaducidadRestante(ultimoTokenSaldo!!)
        if(runnable != null) handler.removeCallbacks(runnable!!)
        runnable = object : Runnable {
            override fun run() {

                if(nfcActivo) {
                    if (!TS_Util.checkNFC(this@TS_ReaderCardActivity, supportFragmentManager)) {
                        nfcActivo = false
                        DenegarServicioNFC("Active el NFC")
                    }
                } else {
                    // Re-reads the adapter directly. When NFC comes back, the service is restored
                    // unless missing mobile data still blocks it.
                    val manager = applicationContext.getSystemService(NFC_SERVICE) as NfcManager
                    val adapter: NfcAdapter? = manager.defaultAdapter
                    if(adapter?.isEnabled == true) {
                        nfcActivo = true

                        if(!servicioCanceladoPorDatos) {
                            RestaurarServicioNFC()
                        } else {
                            DenegarServicioNFC("Active Datos Moviles")
                        }
                    }
                }

                caducidadMilis = TS_Util.ObtenerTiempoCaducidadRestante(ultimoTokenSaldo!!)
                val extendedTime = ultimoTokenSaldo!!.caducidadMilis

                // An invalidated token takes priority over the auto-refresh check. Both wait until
                // conexionOcupada is 0.
                if(tokenInvalidado && conexionOcupada == 0) {
                    tokenInvalidado = false
                    MandarTokensMultiple(applicationContext, true)
                } else if(TS_Util.TokenAutoRefrescable(ultimoTokenSaldo!!) && TS_Util.EstaConexionActiva() && conexionOcupada == 0) {
                    MandarTokensMultiple(applicationContext, true)

                } else {
                    // Turns the renew icon green once the button cooldown has passed. The button
                    // handler greys it again.
                    var podraRefrescar = TS_Util.YaPuedeRefrescar(fechaUltimoCooldown)
                    if(podraRefrescar && applicationContext != null)
                        imgTknRenew.setColorFilter(applicationContext.getColor(R.color.TS_CTgreen))

                    if (caducidadMilis > 0) {
                        val txtTiempoViajar = TS_Util.MilisToHHMMSSorMMSS(caducidadMilis)
                        txtTiempoDispone.text = txtTiempoViajar
                        txtCaducidad.text = txtBilleteVigente + txtTiempoViajar + "."
                        // The remaining time turns red under one minute. For example, 45000 ms is
                        // shown in red and 90000 ms in black.
                        if (caducidadMilis < 60000) {
                            txtTiempoDispone.setTextColor(getColor(R.color.TS_redError))
                        } else {
                            txtTiempoDispone.setTextColor(getColor(R.color.TS_black))
                        }
                    } else {
                        txtTiempoDispone.text = txtSinBillete
                        txtCaducidad.text = txtSinBillete
                        // After expiry, the loop keeps ticking, which removes the pending callback
                        // and reposts it. While online, each tick tries a forced
                        // upload-then-refresh, and enviandoToken blocks repeats while a batch is
                        // in flight.
                        if(TS_Util.EstaConexionActiva()) {
                            MandarTokensMultiple(applicationContext, true)
                        } else {
                            handler.removeCallbacks(runnable!!)
                        }
                    }

                    handler.postDelayed(this, 1000)

                }
            }
        }
        runnable!!.run()
    }

    /**
     * With forzar, this marks the connection busy and sends the token request through Volley. The
     * callback objects receive this activity. Without forzar, it only frees the connection.
     */
    fun SolicitarToken(forzar: Boolean) {

        if(forzar) {
            conexionOcupada = 1
            val req = JSONObject()
            req.put("cla", "tok")
            req.put("ins", "cre")
            req.put("tit", "mon")

            TS_Util.realizarPeticionVolley(
                this@TS_ReaderCardActivity,
                req,
                SolicitarTokenObtenidoCallback(this),
                SolicitarTokenFallidoCallback(this))
        } else {
            conexionOcupada = 0
        }
    }

    /**
     * On success, this stores the new token and restarts the balance loop. On an error reply, it
     * stops the loop, shows the server error code unless the entry or server flags suppress the
     * dialog, and records estadoToken from the connection state. Either way, it restarts the
     * service with the new error byte and frees the connection.
     */
    fun SolicitarGetTokenObtenido(response: String) {
        val saldoString = response
        val saldoObject = JSONObject(saldoString)
        if(TS_Util.EsRespuestaOk(saldoObject)) {
            estadoToken = 0
            val tkn = saldoObject.getString("tkn")
            TS_Util.AlmacenarToken(tkn)
            txtSaldo.text = TS_Util.SaldoDecimal(saldoUsuario, true)
            DibujarVentanaSaldo()
        } else {
            runnable?.let { handler.removeCallbacks(it) }

            if(!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
                TS_dialog_mensaje.newInstance(
                    "Información",
                    "Error al obtener Token:" + saldoObject.optString("coderr")
                )
                    .show(supportFragmentManager, "DialogVerTransaccion")
            }
            checkEstadoConexiones()
            if(estadoConexion == 1) {
                estadoToken = 1
            } else if(estadoConexion == 2) {
                estadoToken = 2
            }
        }
        IniciarServicio("TokenNuevo")
        conexionOcupada = 0
    }

    /**
     * Maps the failure to estadoToken 3, 4 or 5 by connection state. It still starts the service
     * with the old token and redraws the loop if a token exists.
     */
    fun SolicitarGetTokenFallido(ex: Exception) {
        checkEstadoConexiones()
        if(estadoConexion == 1) {
            estadoToken = 3
        } else if(estadoConexion == 2) {
            estadoToken = 4
        } else {
            estadoToken = 5
        }
        IniciarServicio("ErrorToken")
        if(ultimoTokenSaldo != null) DibujarVentanaSaldo()
        conexionOcupada = 0
    }

    /**
     * Does nothing but clear the guard unless the debug upload switch is checked. When online, it
     * sends the whole token queue as one request and marks the connection busy. With an empty
     * queue, or while offline, it goes straight to SolicitarToken with the same forzar value.
     */
    fun MandarTokensMultiple(context: Context, forzar: Boolean = false) {
        if(debugMandarTokens.isChecked) {
            forzarPedirToken = forzar
            if (!enviandoToken) {
                enviandoToken = true
                if (TS_Util.EstaConexionActiva()) {
                    conexionOcupada = 2
                    val registros = TS_Util.ObtenerListaTokensEnvio()
                    if (registros.length() > 0) {
                        val req = JSONObject()
                        req.put("cla", "app")
                        req.put("ins", "bil")
                        req.put("registros", registros)

                        AgregarPasosLog(
                            "Iniciando envío múltiple al servidor: " + registros.length() + " token",
                            ""
                        )
                        tiempoDuracion = System.currentTimeMillis()
                        TS_Util.realizarPeticionVolley(
                            context,
                            req,
                            MandarTokensMultipleObtenidoCallback(this),
                            MandarTokensMultipleFallidoCallback(this)
                        )
                    } else {
                        enviandoToken = false
                        txtTransmitirDatos.text = ""
                        SolicitarToken(forzar)
                    }
                } else {
                    enviandoToken = false
                    SolicitarToken(forzar)
                }
            }
        } else {
            enviandoToken = false
        }
    }

    /**
     * The first interval measures the round trip, and the second measures the queue cleanup. For
     * example, a request sent at 1000 ms and answered at 1250 ms logs 250 ms. On success, it calls
     * itself again, repeating until the queue is empty, which then leads to a token request.
     */
    fun RespuestaMandarTokenMultipleObtenida(response: String) {
        val tiempoActual = System.currentTimeMillis()
        val milisRespuesta = tiempoActual - tiempoDuracion
        tiempoDuracion = tiempoActual
        val respuesta = response
        val objeto = JSONObject(respuesta)
        if (TS_Util.EsRespuestaOk(objeto)) {
            // Removes as many queued tokens as the server reports under "numreg".
            TS_Util.EliminarListaTokens(objeto.getInt("numreg"))
            val milisProceso = System.currentTimeMillis() - tiempoDuracion
            AgregarPasosLog(objeto.getInt("numreg").toString()+" registros procesados: "+milisRespuesta+" ms + "+milisProceso+" ms", "Respuesta envío múltiple")
            enviandoToken = false
            MandarTokensMultiple(applicationContext, forzarPedirToken)
        } else {
            // An error reply keeps the queue and frees the connection, so a later trigger resends
            // the same tokens.
            AgregarPasosLog("Error: "+respuesta, "EnvioTokenMultiple")
            enviandoToken = false
            conexionOcupada = 0
        }
    }

    /**
     * A failure clears the flag and frees the connection. Queued tokens stay and are retried on
     * the next trigger.
     */
    fun RespuestaMandarTokenMultipleFallida(ex: Exception) {
        AgregarPasosLog("Fallido, enviando tokens de uno en uno", "EnvioTokenMultiple")
        enviandoToken = false
        conexionOcupada = 0
    }

    /**
     * Sound defaults to off, from the "sonido" preference read in InicializarVariables.
     */
    fun reproducirBeep(milis: Int) {
        if(sonido) {
            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, milis)
        }
    }

    fun vibrar(milis: Long) {
        if (vibracion) {
            // VibrationEffect.createOneShot requires API level 26 or higher.
            val vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VibrationEffect.createOneShot(milis, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * The renew button respects the cooldown when a token exists, and otherwise forces a plain
     * token request. The log button swaps the balance card for the log card.
     */
    fun ActivarConfiguracionesDebug() {
        imgTknRenew.visibility = View.VISIBLE

        if(TS_Util.AppEnDebug()) {
            txtCaducidad.visibility = View.VISIBLE
        }
        btnTkn.setOnClickListener{
            if(ultimoTokenSaldo != null) {
                if(TS_Util.YaPuedeRefrescar(fechaUltimoCooldown)) {
                    fechaUltimoCooldown = Calendar.getInstance().timeInMillis
                    imgTknRenew.setColorFilter(applicationContext.getColor(R.color.TS_CTgray))
                    MandarTokensMultiple(applicationContext, true)
                }
            } else {
                SolicitarToken(true)
            }
        }
        btnLog.setOnClickListener{
            if(cardviewlog.visibility == View.GONE) {
                cardviewSaldo.visibility = View.GONE
                cardviewlog.visibility = View.VISIBLE
                // Posts the scroll so that it runs after the log views have been laid out.
                layoutLog.post{
                    scrollLog.fullScroll(View.FOCUS_DOWN)
                }
            } else {
                cardviewlog.visibility = View.GONE
                cardviewSaldo.visibility = View.VISIBLE
            }
        }
    }

    var listaLog = ""
    fun restaurarLog() {
        val textoSeguir = "/*/"
        val guardarLogs =
            TS_GlobalAplication.encryShPrefLog.getString("logDebug", "") + " "

        if (guardarLogs != " ") {
            val arrMensajeLog = guardarLogs.split(textoSeguir)
            for (mensajeLog in arrMensajeLog) {
                val textView = TextView(applicationContext)
                textView.text = mensajeLog
                layoutLog.addView(textView)
            }
            listaLog = guardarLogs
        }
    }

    /**
     * When addFecha is true, the text gets a timestamped "Servicio" header.
     */
    fun agregarLog(texto: String, addFecha: Boolean) {
        AgregarPasosLog(texto, if(addFecha) "Servicio" else "")
    }

    /**
     * Only logs in debug builds. The appended space keeps a trailing "·#·" from producing an empty
     * piece, and pieces equal to " " are dropped. For example, "x·#·y" gives "x" and "y ". Each
     * call may add a timestamped header, always adds a blank spacer, and saves the whole log.
     */
    fun AgregarPasosLog(cadena: String, tipo: String) {

        if(TS_Util.AppEnDebug()) {
            if(cadena != "") {
                val arrMensajeLog= (cadena+" ").split("·#·")
                val textView = TextView(applicationContext)

                val formatter = SimpleDateFormat("dd/M/yyyy hh:mm:ss")

                if(tipo != "") {
                    val strDate = "--- "+tipo+" " + formatter.format(Date()) + " ---"
                    textView.text = strDate
                    layoutLog.addView(textView)
                    listaLog+="$strDate/*/"
                }

                for (mensajeLog in arrMensajeLog) {
                    if(mensajeLog != " ") {
                        val textView = TextView(applicationContext)
                        textView.text = mensajeLog
                        layoutLog.addView(textView)
                        listaLog = "$listaLog$mensajeLog/*/"
                    }
                }
                val textView2 = TextView(applicationContext)
                textView2.text = " "
                layoutLog.addView(textView2)
                listaLog+=" /*/"

                TS_GlobalAplication.encryShPrefLog.edit().putString("logDebug", listaLog).apply()
            }

            layoutLog.post {
                scrollLog.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    /**
     * Always stops the service and its receiver before finishing. The back button and the exit
     * runnable both leave through here.
     */
    fun IrPantallaPrincipal() {
        DeshabilitarServiciosNFC()
        finish()
    }

    /**
     * Refreshes the three connection fields that the token callbacks and prepararByteInfoError
     * read.
     */
    fun checkEstadoConexiones() {
        estadoConexion = 0
        estadoConexion = TS_Util.getConnectivityStatusString(applicationContext)
        datosHabilitados = TS_Util.isMobileDataEnabled(applicationContext)
        wifiHabilitado = TS_Util.isWifiEnabled(applicationContext)
    }

    /**
     * Builds bit flags only when estadoToken is above 0. A value above 2 adds 2, plus 4 when there
     * is no Google connection. No connectivity adds 8, mobile data off adds 16 and Wi-Fi off adds
     * 32. For example, state 4 with no Google and Wi-Fi off gives 1+2+4+32 = 39. The highest
     * possible value is 63, which fits in a Byte.
     */
    fun prepararByteInfoError(): Byte {
        var resultado = 0

        if(estadoToken > 0) {
            //Homologamos TokenEstado
            resultado += 1
            if(estadoToken > 2) {
                resultado += 2
                val hayGoogle = TS_Util.hayConexionGoogle(applicationContext)
                if (!hayGoogle) {
                    resultado += 4
                }
            }

            if(estadoConexion == 0) {
                resultado += 8
            }
            if(!datosHabilitados) {
                resultado += 16
            }
            if(!wifiHabilitado) {
                resultado += 32
            }
        }

        return resultado.toByte()
    }

    /**
     * Only CONNECTIVITY_ACTION broadcasts repaint the offline label and feed CambioDatos.
     */
    fun ObtenerNetworkReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val status = TS_Util.getConnectivityStatusString(context)
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent!!.action) {
                    TS_Util.DibujarEstadoConexion(txtSinConexion, status)
                    CambioDatos(status, context)
                }
            }
        }
    }

    /**
     * With status 0 and mobile data off, unless the offline debug preference is set, the service
     * is denied until connectivity returns. Any other status clears the denial, uploads queued
     * tokens when a context is given, and restores the service if NFC is on. Status 0 with mobile
     * data on changes nothing.
     */
    fun CambioDatos(status: Int, context: Context?) {
        if (status == 0) {
            val datosMoviles = TS_Util.isMobileDataEnabled(applicationContext)
            if (!datosMoviles && !ignorarDatosObligatorios) {

                servicioCanceladoPorDatos = true

                DenegarServicioNFC("Active Datos Moviles")
                //cancelar movimientos nfc
                TS_Util.MensajeNoDatosActivados(this)
            }
        } else {
            if (servicioCanceladoPorDatos) {
                servicioCanceladoPorDatos = false
                val tokens = TS_Util.numTokensEnCola()
                if(context != null)
                    if (tokens > 0) MandarTokensMultiple(context,false)

                if(nfcActivo) RestaurarServicioNFC()
                else DenegarServicioNFC("Active el NFC")
            }
        }
    }

    /**
     * Binds every view and installs the listeners for the total dialog, the debug controls and the
     * multiple switch. It also reads the per-user vibration, sound and offline preferences.
     */
    fun InicializarVariables() {
        rippleImgR = findViewById(R.id.TS_rpImgRed)
        rippleImgG = findViewById(R.id.TS_rpImgGreen)
        rippleImgB = findViewById(R.id.TS_rpImgBlue)
        rippleImgY = findViewById(R.id.TS_rpImgYellow)
        rippleImgO = findViewById(R.id.TS_rpImgOrange)

        txtImporte = findViewById(R.id.TS_txtCRImporte)
        txtNumViajerosT = findViewById(R.id.TS_txtCRNumBillT)
        txtLinea = findViewById(R.id.TS_txtCRLinea)
        txtTotal = findViewById(R.id.TS_txtCRTotal)
        txtIdentificador = findViewById(R.id.TX_txtCRIdUsu)
        llDatosBillete = findViewById(R.id.TS_llCRUltimaTransaccion)
        txtNoBillete = findViewById(R.id.TS_txtCRNoBillete)

        txtMsg = findViewById(R.id.TS_txtCRProgresoE)
        txtCaducidad = findViewById(R.id.TS_txtCRcaducidad)
        txtTiempoDispone = findViewById(R.id.TS_txtCRTiempoViajar)
        imgTknRenew = findViewById(R.id.TS_imgCRRenew)
        btnTkn = findViewById(R.id.TS_btnCRTkn)

        txtSinConexion = findViewById(R.id.TS_txtCRSinConexion)

        txtProgreso = findViewById(R.id.TS_txtCRProgreso)

        txtSaldo = findViewById(R.id.TS_txtCRSaldo)

        txtTransmitirDatos = findViewById(R.id.TS_txtCRTransmitirDatos)

        //LOG
        btnLog = findViewById(R.id.TS_btnCRLog)
        layoutLog = findViewById(R.id.TS_llCRLog)
        cardviewlog = findViewById(R.id.tS_cvCRLog)
        cardviewSaldo = findViewById(R.id.TS_cvInicioSaldo)
        scrollLog = findViewById(R.id.TS_svCRLog)
        btnLimpiarLog = findViewById(R.id.TS_btnCRLogLimpiar)

        txtActualizado = findViewById(R.id.TS_txtInicioSCActualizado)

        llIdUsuario = findViewById(R.id.TS_LLCRIdUsuario)
        txtBilleteObtenido = findViewById(R.id.TS_txtCRUltimoMovimientoT)

        // Builds an HTML table of this screen's tickets, newest first. Sales appear as negative
        // amounts and cancellations as positive ones. For example, sales of 150 and 150 plus a
        // cancellation of 150 give a total of -150. The total row only appears with more than one
        // ticket.
        txtTotal.setOnClickListener {
            txtTotal.isEnabled = false
            var lista1 = listaBilletesVentana.toMutableList()
            var msg = "<table style=\"width:100%\">"
            var totalL = 0
            var texto = ""
            for(bill1 in lista1.reversed()) {
                var importe = TS_Util.SaldoDecimal(-bill1.importe!!, true, false, true)
                if(bill1.esAnulacion){
                    importe = TS_Util.SaldoDecimal(bill1.importe!!, true, false, true)
                    texto = "Anulacion Billete"
                    totalL += bill1.importe!!
                } else {
                    texto = "Venta Billete"
                    totalL += -bill1.importe!!
                }
                msg+= "<tr><td>"+texto+ "</td><td style=\"text-align: right;\">"+importe+"</td></tr>"

            }
            if(listaBilletesVentana.size > 1) {
                msg += "<tr><td colspan=\"2\"><hr></td></tr>"
                msg += "<tr style=\"color:green;\"><td><b>Total:<b></td><td style=\"text-align: right;\">"+TS_Util.SaldoDecimal(totalL, true, false, true)+"</td></tr>"
            }

            msg+="<tr><td colspan=\"2\"  style=\"text-align: center;\"><small>Mostrando datos locales</small></td></tr>"
            msg+="</table>"

            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()

            // Removes a dialog left over under the same tag before showing the new one.
            var prev = supportFragmentManager.findFragmentByTag("DialogConsumoSesion")
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)

            val newFragment: TS_Dialog_MovimientoSesion = TS_Dialog_MovimientoSesion.newInstance(msg, true)
            newFragment.show(supportFragmentManager, "DialogConsumoSesion")
            txtTotal.isEnabled = true
        }

        debugMandarTokens = findViewById(R.id.TS_dbgEnvioTokens)

        // Turning the debug switch on immediately tries to upload the queued tokens.
        debugMandarTokens.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                MandarTokensMultiple(applicationContext)
            }
        }

        if(TS_Util.AppEnDebug()) {
            btnLog.visibility = View.VISIBLE
            restaurarLog()
            debugMandarTokens.visibility = View.VISIBLE
            btnLimpiarLog.setOnClickListener{
                TS_GlobalAplication.encryShPrefLog.edit().remove("logDebug").commit()
                layoutLog.removeAllViews()
            }
        }

        // Defaults apply when the preferences are missing: vibration on, sound off, offline
        // override off.
        vibracion = encryptedSharedPref.getBoolean("vibracion" + credencialesLogin!!.key,true)
        sonido = encryptedSharedPref.getBoolean("sonido" + credencialesLogin!!.key,false)

        ignorarDatosObligatorios = encryptedSharedPref.getBoolean("debugChkOffline" + credencialesLogin!!.key,false)
        swcMultiple = findViewById(R.id.TS_swcCRMultiple)
        // Multiple mode allows up to 99 sales. Turning it off after any sale leaves the screen,
        // and turning it off with no sales goes back to single mode. The switch state also reaches
        // the service through the "multiple" extra at the next start.
        swcMultiple.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                numPasajeros = 99
            } else {
                if(picadasCorrectas > 0) {
                    IrPantallaPrincipal()
                } else {
                    numPasajeros = 1
                }
            }
        }
    }
}
