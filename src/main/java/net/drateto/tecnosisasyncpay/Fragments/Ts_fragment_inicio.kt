/*
 * Shows the signed-in user's name, photo, título and code, the saldo from
 * TS_GlobalAplication.saldoUsuario with a per-second countdown for the stored saldo token, the
 * latest billete, and a summary of the session's movements. onResume first draws whichever cached
 * billete is newer. It then starts three Volley requests, and their callbacks redraw the views
 * when the answers arrive. The token chain runs IniciarGestionTokens, then MandarTokensMultiple or
 * MandarTokens until the queue is empty, then getSaldoConsultado, then SolicitarToken when the
 * cached token disagrees. Each of these can end in DibujarVentana, which starts the countdown.
 * State is shared through TS_GlobalAplication and encryptedSharedPref entries named by a prefix
 * plus credencialesLogin.key, so InicializarVariables must bind the lateinit views before onResume
 * or any callback touches them.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.gson.Gson

import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import net.drateto.drateto_nfc_emulator.Billete
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_Foto
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_MovimientoSesion
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_TransaccionesBillete
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_mensaje
import net.drateto.tecnosisasyncpay.Objects.TS_Billete
import net.drateto.tecnosisasyncpay.Objects.TS_Movimiento
import net.drateto.tecnosisasyncpay.Objects.TS_Perfil
import net.drateto.tecnosisasyncpay.Objects.TS_TokenBillete
import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_ReaderCardActivity

/**
 * A simple [Fragment] subclass.
 * Use the [Ts_fragment_inicio.newInstance] factory method to
 * create an instance of this fragment.
 */
class Ts_fragment_inicio : Fragment() {
    /**
     * Filled in each onResume from the encryptedSharedPref entry "desses" plus the login key; it
     * shows an empty text when that entry is missing.
     */
    private lateinit var txtNombre: TextView
    var url: String=""
    var AppActiva: Boolean=false

    /**
     * cvBillete shows the drawn billete and cvNoBillete the placeholder message; the code keeps
     * one visible and the other gone.
     */
    private lateinit var cvBillete:CardView
    private lateinit var cvNoBillete:CardView
    /**
     * Tinted gray right after a token is requested or received, and green by the countdown once
     * YaPuedeRefrescar allows a manual refresh while connected.
     */
    private lateinit var imgTknRenew:ImageView
    /**
     * Set from the hosting activity's "incompleta" extra. When true, the next countdown tick
     * clears it and calls SolicitarToken instead of drawing the remaining time, so it acts once.
     */
    var  invalidar =false

    /**
     * The last billete detail dialog opened by VolleyDatosInfoBilleteObtenido; billetePulsado
     * returns early while it is visible, so repeated taps don't stack requests or dialogs.
     */
    var ultimoDialog:TS_Dialog_TransaccionesBillete?=null

    private var movimientos:JSONArray?=null

    /**
     * Start of the manual-refresh cooldown passed to YaPuedeRefrescar. It starts at the fragment's
     * construction time and moves forward only when btnTkn triggers a refresh.
     */
    private var fechaUltimoCooldown: Long =Calendar.getInstance().timeInMillis

    private lateinit var txtInicioFechaAct:TextView
    private lateinit var txtErrorSaldo:TextView
    private lateinit var txtMensajeTransmitir:TextView
    private lateinit var txtSaldoTiempo:TextView
    private lateinit var txtSaldoDisponible:TextView
    private lateinit var btnTkn:Button
    private lateinit var txtImporte:TextView
    private lateinit var txtOrigen:TextView
    private lateinit var txtDestino:TextView
    private lateinit var txtLinea:TextView
    private lateinit var txtImporteTotal:TextView
    private lateinit var btnRecargarSaldo: Button
    private lateinit var btnNuevoViaje:Button
    private lateinit var txtFechaBill:TextView
    private lateinit var txtNumSaltos:TextView
    private lateinit var txtTipoBillete:TextView
    private lateinit var txtNoBilleteMensaje:TextView
    private lateinit var txtVerDatosInfo:TextView
    private lateinit var llOrigen:LinearLayout
    private lateinit var llDestino:LinearLayout
    private lateinit var llBonifAplicadas:LinearLayout
    private lateinit var llImpNeto:LinearLayout
    private lateinit var llAnulado:LinearLayout
    private lateinit var llGastosSesion :LinearLayout
    private lateinit var txtBonifAplicadas:TextView
    private lateinit var txtImpNeto:TextView
    private lateinit var txtBonifTipo:TextView
    private lateinit var imgBilleteTitulo:ImageView
    private lateinit var txtBilleteTitulo:TextView
    private lateinit var txtSaldoGastado:TextView
    private lateinit var txtTituloActual:TextView
    private lateinit var txtUsuarioActual:TextView
    private lateinit var txtCodigoActual:TextView
    private lateinit var imgUsuario:ImageView
    /**
     * Bitmap decoded from the Base64 photo of the stored profile in onResume.
     */
    var imgUsuBit:Bitmap?=null
    /**
     * Copied from ultimoTokenSaldo.caducidadMilis on every DibujarCaducidadToken call and passed
     * to ObtenerTiempoRefrescoToken.
     */
    var caducidadToken:Long=0
    /**
     * Both texts are loaded from string resources in onViewCreated. The countdown prefixes the
     * remaining time with disponibleHasta and shows caducado once the time reaches zero; both are
     * empty before onViewCreated.
     */
    var  disponibleHasta:String=""
    var  caducado:String=""

    /**
     * The current countdown tick. DibujarCaducidadToken removes the previous one from handler
     * before replacing it, so only one chain of ticks is posted at a time.
     */
    var  runnable: Runnable?= null
    /**
     * Loaded from "debugChkOffline" plus the login key. Only when this and
     * TS_Util.UsuarioEnDebug() are both true does the travel button skip the connection and mobile
     * data check.
     */
    private var  ignorar:Boolean=false       //DEBUG
    /**
     * The pair returned by ObtenerTokenEnviar in MandarTokens; its tokenSdo and tokenBil go out as
     * "toksdo" and "tokbil".
     */
    var  tknPar: TS_TokenPar?=null

    /**
     * Guards btnNuevoViaje against repeated taps. It is set on the first tap and cleared 500 ms
     * later, or at once when the no-data message is shown.
     */
    var btnViajarPulsado=false
    /**
     * JSON strings read in onResume from "ultimoBillete" and "UltBill" plus the login key, with ""
     * when absent. An empty ultBilLocal also lets VolleyHistoricoSesionObtenido show its
     * no-operations text.
     */
    var ultBilOnline=""
    var ultBilLocal=""
    /**
     * The billete last drawn by DibujarBillete; billetePulsado sends its id. The card click only
     * reaches billetePulsado when tipoBillete is "web", and DibujarBillete sets that in the same
     * call, so the value is present by then.
     */
    var billeteActual: TS_Billete?=null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * carries only runnableResume.
     */
    val handlerRes = Handler()
    /**
     * Retry loop started from onResume. When getConnectivityStatusString returns anything other
     * than 0, it starts token management once. When it returns 0, it re-posts itself every 500 ms.
     * Any exception, such as requireContext throwing IllegalStateException once the fragment is
     * detached, is caught and ends the loop without another post.
     */
    var runnableResume:Runnable = object : Runnable {
        override fun run() {
            try {
                if(TS_Util.getConnectivityStatusString(requireContext())!=0) {
                    IniciarGestionTokens(false)
                }
                else
                    handlerRes.postDelayed(this, 500)
            }catch (ex:Exception){}
        }
    }
    /**
     * The only action NotifyHCEDataReceiver is registered for.
     */
    private val hceNotificationsFilter = IntentFilter("net.drateto.tecnosisasyncpay.action.NOTIFY_HCE_DATA")
    /**
     * Rebuilt and registered in every onResume and unregistered in onStop, pairing each resume
     * with the following stop.
     */
    private var NotifyHCEDataReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Redraws everything from cached state first, so the screen is filled before any network
     * answer, then starts the requests that refresh it.
     */
    override fun onResume() {
        super.onResume()
        txtNombre.text= TS_GlobalAplication.encryptedSharedPref.getString("desses"+TS_GlobalAplication.credencialesLogin!!.key, "")
        // Shows the global saldo immediately; RespuestaGetSaldoObtenida and DibujarVentana later
        // replace it with the confirmed value.
        txtSaldoDisponible.text=TS_Util.SaldoDecimal(TS_GlobalAplication.saldoUsuario, true)

        ultBilOnline= TS_GlobalAplication.encryptedSharedPref.getString("ultimoBillete"+TS_GlobalAplication.credencialesLogin!!.key, "").toString()
        ultBilLocal= TS_GlobalAplication.encryptedSharedPref.getString("UltBill"+TS_GlobalAplication.credencialesLogin!!.key, "").toString()
        // The last billete token is restored only when its entry is non-empty. SolicitarToken
        // sends its numOperacion as "sec", and sends 0 when it is absent.
        val ultBilTokenAll= TS_GlobalAplication.encryptedSharedPref.getString("UltTokenBill"+TS_GlobalAplication.credencialesLogin!!.key, "").toString()
        if( ultBilTokenAll!="") {
            TS_GlobalAplication.ultimoTokenBillete = Gson().fromJson(
                ultBilTokenAll,
                TS_TokenBillete::class.java
            )
        }

        // Neither cache holds a billete, so only the placeholder card is shown until
        // VolleyDatosBilleteObtenido finds one.
        if (ultBilLocal == "" && ultBilOnline == "") {
            cvNoBillete.visibility = ConstraintLayout.VISIBLE
            cvBillete.visibility = ConstraintLayout.GONE
        }
        else {
            // Gson returns null when parsing an empty string, so a missing cache becomes a null
            // object. The local billete wins when it is the only one or when its fechaBilleteLong
            // is strictly greater. For example, 2000 against an online fecha of "1500" draws the
            // local billete, while equal values draw the online one.
            val ultBillLoc=Gson().fromJson(ultBilLocal, Billete::class.java)
            val ultBillOnl=Gson().fromJson(ultBilOnline, TS_Billete::class.java)
            if((ultBillLoc!=null && ultBillOnl==null)
                || (ultBillLoc!=null && ultBillOnl!=null && ultBillLoc.fechaBilleteLong>ultBillOnl.fecha.toLong())) {
                    DibujarBilleteLocal(ultBillLoc)
            }
            else{
                DibujarBillete(ultBillOnl!!)
            }

        }
        // The session total from the last history answer is shown, or "Sin conexión" when
        // EstaConexionActiva is false; VolleyHistoricoSesionObtenido overwrites it later.
        txtSaldoGastado.text=TS_GlobalAplication.totalSesionOnline
        if(!TS_Util.EstaConexionActiva()){
            txtSaldoGastado.text="Sin conexión"
        }
        // The two requests run in parallel with the token chain. runnableResume is called
        // directly, so its first connectivity check happens synchronously here and only the
        // retries are posted.
        ObtenerUltimoBillete()
        ObtenerHistoricoSesion()
        runnableResume.run()
        // The título line uses the first entry of titulos, upper-cased with Locale.ROOT. When the
        // list is null or empty the text is left as it was.
        if (TS_GlobalAplication.usuarioActual?.titulos != null) {
            val titulos = TS_GlobalAplication.usuarioActual?.titulos
            if (titulos!!.size > 0) {
                txtTituloActual.text = HtmlCompat.fromHtml(
                    "<b>Título: </b><span style=\"color:#007932\">" + TS_GlobalAplication.usuarioActual?.titulos?.first()?.nomtit?.uppercase(
                        Locale.ROOT
                    )
                            + "</span>", HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }
        }
        txtUsuarioActual.text =HtmlCompat.fromHtml("<b>Usuario: </b>"+TS_GlobalAplication.credencialesLogin?.usuario, HtmlCompat.FROM_HTML_MODE_COMPACT)
        txtCodigoActual.text =HtmlCompat.fromHtml("<b>Código: </b>"+TS_GlobalAplication.usuarioActual?.id, HtmlCompat.FROM_HTML_MODE_COMPACT)

        // The profile photo is decoded from Base64 into a bitmap. Tapping the image opens
        // TS_Dialog_Foto with that bitmap. When the profile has no photo the image is hidden, and
        // when there is no stored profile its visibility is left unchanged.
        val perf= TS_GlobalAplication.encryptedSharedPref.getString("perf"+TS_GlobalAplication.credencialesLogin!!.key, "")
        if(perf!="") {
            val oPerf = Gson().fromJson(perf, TS_Perfil::class.java)
            if (oPerf.foto != null) {
                val rawResourceBytes: ByteArray = Base64.decode(oPerf.foto, Base64.DEFAULT)
                val imgFotoBit =
                    BitmapFactory.decodeByteArray(rawResourceBytes, 0, rawResourceBytes.size)
                imgUsuBit = imgFotoBit
                imgUsuario.setImageBitmap(imgUsuBit)
                imgUsuario.visibility = ImageView.VISIBLE
                imgUsuario.setOnClickListener {
                    val dialParadas = TS_Dialog_Foto.newInstance("Fotografía Verificada DNI", imgFotoBit!!)
                    dialParadas.show(parentFragmentManager, "DialogVerTransaccion")
                }
            }else imgUsuario.visibility = ImageView.GONE
        }
        // The receiver is recreated on each resume and registered as not exported, so only
        // broadcasts from this app reach it.
        NotifyHCEDataReceiver= ObtenerBroadcastReceiver()
        RegistrarReceiver(NotifyHCEDataReceiver, hceNotificationsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    /**
     * Stops the countdown ticks so none run against a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AppActiva=false
        if (runnable != null)
            handler.removeCallbacks(runnable!!)
    }

    /**
     * Stops the countdown and unregisters the HCE receiver. Any exception from unregistering, such
     * as when the receiver was never registered, is caught and ignored.
     */
    override fun onStop() {
        super.onStop()
        if (runnable != null)
            handler.removeCallbacks(runnable!!)
        try {
            requireContext().unregisterReceiver(NotifyHCEDataReceiver)
        } catch (ex: Exception) {
        }
    }

    /**
     * Only inflates the layout; the views are looked up in onViewCreated through
     * InicializarVariables.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ts_fragment_inicio, container, false)
    }
    /**
     * Either "web" (set by DibujarBillete) or "local" (set by DibujarBilleteLocal). Only "web"
     * makes the billete card clickable for details.
     */
    var tipoBillete="local"

    /**
     * Wires the views and buttons once per view. The isAdded check keeps requireActivity and
     * requireView from throwing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isAdded) {
            // Clearing only the light-status-bar bit with an AND of its inverse leaves every other
            // system UI flag as it was.
            requireActivity().window.decorView.systemUiVisibility = (
                    requireActivity().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    )
            // Adds the server-error view to TS_CLInicio and shows it at once if
            // servidorSinResponder was already set before this view existed.
            TS_Util.AgregarTxtViewErrorServidor(requireContext(), requireView().findViewById<ConstraintLayout>(R.id.TS_CLInicio))
            if(TS_GlobalAplication.servidorSinResponder)
                TS_Util.MostrarErrorServidor()
            requireActivity().title = getText(R.string.TS_PagoMovil)
            // Must run before any lateinit view below is touched, and before onResume uses them.
            InicializarVariables(view)
            imgTknRenew.visibility = ImageView.VISIBLE

            // The remaining-time text is only made visible for debug users; otherwise it keeps the
            // layout's visibility while still being updated.
            if (TS_Util.UsuarioEnDebug()) {
                txtSaldoTiempo.visibility = TextView.VISIBLE
            }
            btnRecargarSaldo.setOnClickListener {
                Navigation.findNavController(it).navigate(R.id.TS_nvMonederoFragment)
            }
            ignorar= TS_GlobalAplication.encryptedSharedPref.getBoolean("debugChkOffline"+TS_GlobalAplication.credencialesLogin!!.key, false)
            btnNuevoViaje.setOnClickListener {
                if (!btnViajarPulsado) {
                    btnViajarPulsado = true
                    if (TS_Util.checkNFC(requireActivity(), childFragmentManager)) {
                        if (TS_Util.UsuarioEnDebug() && ignorar)
                        {
                            TS_GlobalAplication.todosVendidos = false
                            IniciarCardReader()
                        }
                        else if(!(TS_Util.EstaConexionActiva())&&
                            !TS_Util.isMobileDataEnabled(requireContext())) {
                            TS_Util.MensajeNoDatosActivados(requireActivity())
                            btnViajarPulsado=false
                        }
                        else {
                            TS_GlobalAplication.todosVendidos = false
                            IniciarCardReader()
                        }
                    }
                    Handler().postDelayed({
                        btnViajarPulsado = false
                    }, 500)
                }
            }
            // With a stored saldo token, a refresh only happens when the cooldown has passed; it
            // restarts the cooldown and grays the icon. Without a token the request goes out at
            // once and the cooldown is not touched.
            btnTkn.setOnClickListener {
                if (TS_GlobalAplication.ultimoTokenSaldo != null) {
                    if ((TS_Util.YaPuedeRefrescar(fechaUltimoCooldown))) {
                        fechaUltimoCooldown = Calendar.getInstance().timeInMillis
                        imgTknRenew.setColorFilter(requireContext().getColor(R.color.TS_CTgray))
                        SolicitarToken()
                    }
                } else {
                    SolicitarToken()
                }
            }


            disponibleHasta = getResources().getString(R.string.TS_BilleteValido)
            caducado = getResources().getString(R.string.TS_BilleteCaducado)
            // The hosting activity's extras drive two one-off actions. An "error" extra shows the
            // "datos" extra as a debug-only message. An "incompleta" extra sets invalidar, so the
            // first countdown tick requests a fresh token.
            val extras = requireActivity().intent.extras
            if (extras != null) {
                if (extras.get("error") != null) {
                    DibujarMensajeError("${extras.get("datos")}", true)
                }
            }
            if (extras != null) {
                if (extras.get("incompleta") != null) {
                    invalidar = extras.getBoolean("incompleta", false)
                }
            }
        }
    }

    /**
     * Reacts only when the "datos" extra equals "Link Perdido", showing a dialog that tells the
     * user which button to press. Intents without extras are ignored. A missing "datos" key falls
     * back to "Venta Fallida", which shows nothing.
     */
    fun ObtenerBroadcastReceiver():BroadcastReceiver{
        return object : BroadcastReceiver(){
            override fun onReceive(contxt: Context?, intent: Intent?) {
                val data = intent?.extras ?: return

                if (data.getString("datos", "Venta Fallida") =="Link Perdido") {
                    TS_Util.lanzarDialogGenerico(
                        "Información",
                        "<center><br>Para viajar debe pulsar el botón: <br><b style=\"color:#007932\">\"VOY A VIAJAR\"</b></br></center>",
                        childFragmentManager,"DialViajar"
                    )
                }
            }
        }
    }
    /**
     * Wraps ContextCompat.registerReceiver. The flag defaults to not exported, so callers only
     * pass it to change that.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver?,
                          filter: IntentFilter,
                          flag: Int = ContextCompat.RECEIVER_NOT_EXPORTED){
        ContextCompat.registerReceiver(requireContext(), receiver,
            filter, flag)
    }
    /**
     * Cancels any pending runnableResume retry first, so the chain starts only once. Queued tokens
     * are sent before the saldo is queried. Offline with a queue, a debug-only message is shown
     * and getSaldoConsultado then falls back to the stored values.
     */
    fun IniciarGestionTokens(fuerzaObtencion:Boolean){
        handlerRes.removeCallbacks(runnableResume)
        if (TS_Util.HayTokensEnCola()) {
            if (TS_Util.EstaConexionActiva()) {
                MandarTokensMultiple(requireContext())
            } else {
                DibujarMensajeError("No internet: no trans. datos ", true)
                getSaldoConsultado()
            }
        } else {
            getSaldoConsultado()
        }
    }
    /**
     * Sends every queued token in one request under "registros". On success,
     * RespuestaMandarTokenMultipleObtenida removes "numreg" entries and calls this method again.
     * The loop stops when ObtenerListaTokensEnvio returns an empty array, then it clears the
     * status text and queries the saldo. When the connection is gone it goes straight to
     * getSaldoConsultado.
     */
    fun MandarTokensMultiple(context: Context) {
        if (TS_Util.EstaConexionActiva()) {
            DibujarMensajeError("Enviando multiple información...")
            val listaRegistros = TS_Util.ObtenerListaTokensEnvio()
            if (listaRegistros.length() > 0) {
                val jsonLogin = JSONObject()
                jsonLogin.put("cla", "app")
                jsonLogin.put("ins", "bil")
                jsonLogin.put("registros", listaRegistros)
                TS_Util.realizarPeticionVolley(
                    context,
                    jsonLogin,
                    ::RespuestaMandarTokenMultipleObtenida,
                    ::RespuestaMandarTokenMultipleFallida)
            }
            else {
                DibujarMensajeError("")
                getSaldoConsultado()
            }
        } else {
            getSaldoConsultado()
        }
    }
    /**
     * On a server error that doesn't trigger a session restart, sending falls back to one token at
     * a time through MandarTokens, so the queue still drains.
     */
    fun RespuestaMandarTokenMultipleObtenida(response: String){
        val strResp = response.toString()
        val jsonRespuesta = JSONObject(strResp)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {
            TS_Util.EliminarListaTokens(jsonRespuesta.getInt("numreg"))
            MandarTokensMultiple(requireContext())
        }
        else {
            val codError = jsonRespuesta.getString("coderr")
            if(!TS_Util.ComprobarReinicioSesion(codError, requireContext(), childFragmentManager, null, this)) {
                MandarTokens(requireContext())
            }
        }
    }
    /**
     * A network failure of the batch also falls back to MandarTokens. The try block keeps
     * requireContext from throwing after the fragment is detached.
     */
    fun RespuestaMandarTokenMultipleFallida(ex: Exception){
        try {
            MandarTokens(requireContext())
        } catch (ex: Exception) {
        }
    }
    /**
     * Sends the next pending pair. On success, RespuestaMandarTokenObtenida removes it with
     * EliminarPrimerToken and calls this method again. The loop ends when ObtenerTokenEnviar
     * returns null, which leads on to the saldo query.
     */
    fun MandarTokens(context: Context) {
        if (TS_Util.EstaConexionActiva()) {
            DibujarMensajeError("Enviando información...")
            tknPar = TS_Util.ObtenerTokenEnviar()
            if(tknPar==null) {
                DibujarMensajeError("")
                getSaldoConsultado()
            }
            else {
                val jsonLogin = JSONObject()
                jsonLogin.put("cla", "app")
                jsonLogin.put("ins", "bil")
                jsonLogin.put("toksdo", tknPar!!.tokenSdo)
                jsonLogin.put("tokbil", tknPar!!.tokenBil)
                TS_Util.realizarPeticionVolley(
                    context,
                    jsonLogin,
                    ::RespuestaMandarTokenObtenida,
                    ::RespuestaMandarTokenFallida
                )
            }
        } else {
            getSaldoConsultado()
        }
    }
    /**
     * EliminarPrimerToken runs only on success, so a rejected pair stays queued for the next pass.
     * An error dialog is shown unless entradaExcepcional or servidorSinResponder is set. Then the
     * saldo is queried, unless ComprobarReinicioSesion has handled the error code.
     */
    fun RespuestaMandarTokenObtenida(response: String){
        val strResp = response.toString()
        val jsonRespuesta = JSONObject(strResp)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {
            TS_Util.EliminarPrimerToken()
            MandarTokens(requireContext())
        }
        else {
            if(!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
                val dialogMSJ =
                    TS_dialog_mensaje.newInstance("Información", "Error Trasmitiendo datos -> " +strResp)
                dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
            }
            val codError = jsonRespuesta.getString("coderr")
            if (!TS_Util.ComprobarReinicioSesion(codError, requireContext(), childFragmentManager, null, this))
                getSaldoConsultado()
        }
    }
    /**
     * After a network failure the pair stays queued, and the flow moves on to the saldo query so
     * the screen still refreshes.
     */
    fun RespuestaMandarTokenFallida(ex: Exception){
        if (!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
            val dialogMSJ =
                TS_dialog_mensaje.newInstance("Información", "VE: Error Trasmitiendo datos -> " + ex.message)
            dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
        }
        getSaldoConsultado()
    }
    /**
     * Messages marked secreto are shown with a "pst: " prefix only when PuedeDebugAvanzado accepts
     * the current user's perfil; otherwise the text is blanked. Other messages are shown as given,
     * and "" clears the line. usuarioActual must be set for the secreto branch.
     */
    fun DibujarMensajeError(mensaje:String, secreto:Boolean=false){
        if(secreto) {
            if(TS_Util.PuedeDebugAvanzado(TS_GlobalAplication.usuarioActual!!.perfil))
                txtMensajeTransmitir.text="pst: "+mensaje
            else
                txtMensajeTransmitir.text=""
        }
        else
            txtMensajeTransmitir.text=mensaje
    }

    /**
     * Offline, the error line explains that stored data is shown, and DibujarVentana redraws from
     * the values already held in TS_GlobalAplication.
     */
    fun getSaldoConsultado(){
        if (TS_Util.EstaConexionActiva()) {
            val jsonLogin = JSONObject()
            jsonLogin.put("cla", "cta")
            jsonLogin.put("ins", "sdo")
            TS_Util.realizarPeticionVolley(
                requireContext(),
                jsonLogin,
                ::RespuestaGetSaldoObtenida,
                ::RespuestaGetSaldoFallida)
        } else {
            txtErrorSaldo.setText("Sin conexión, mostrando información almacenada. Conéctese a Internet")
            DibujarVentana()
        }
    }
    /**
     * Without a cached token, the server's "sdo" is stored under "saldo" plus the login key with
     * commit, which writes synchronously, and then a token is requested. With a token, the screen
     * is only redrawn when token saldo, server sdo and saldoUsuario are all equal. For example,
     * 250, 250 and 250 redraw, while 250, 200 and 250 calls SolicitarToken. The updated time is
     * written in both cases, before the token answer arrives.
     */
    fun RespuestaGetSaldoObtenida(response: String){
        val strResp = response.toString()
        val jsonRespuesta = JSONObject(strResp)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {
            val sdoObtenido = jsonRespuesta.getInt("sdo")
            if (TS_GlobalAplication.ultimoTokenSaldo == null) {
                val editor = TS_GlobalAplication.encryptedSharedPref.edit()
                editor.putInt("saldo"+TS_GlobalAplication.credencialesLogin!!.key, jsonRespuesta.getInt("sdo"))
                editor.commit()
                SolicitarToken()
            }
            else {
                if (TS_GlobalAplication.ultimoTokenSaldo!!.saldo == sdoObtenido
                    &&TS_GlobalAplication.ultimoTokenSaldo!!.saldo == TS_GlobalAplication.saldoUsuario)
                    DibujarVentana()
                else
                    SolicitarToken()
            }

            txtInicioFechaAct.text = getString(R.string.TS_Actualizado) + " " + TS_Util.dateToString(Date())
            txtErrorSaldo.text=""
        }
        else {
            // Any exception from building or showing the error dialog is caught, so the
            // session-restart check below still runs.
            if (!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
                try {
                    val dialogMSJ = TS_dialog_mensaje.newInstance(
                        "Información",
                        "Error Obteniendo Datos -> " + jsonRespuesta.getString("msj")
                    )
                    dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
                }
                catch (ex:Exception){}
            }
            val codError = jsonRespuesta.getString("coderr")
            if (!TS_Util.ComprobarReinicioSesion(
                    codError,
                    requireContext(),
                    childFragmentManager,
                    null,
                    this
                )
            ) {
                DibujarVentana()
            }
        }
    }
    /**
     * The dialog is shown only when both flags are clear; the inner check repeats one of them.
     * DibujarVentana runs only when a flag is set, so after a shown dialog the display keeps its
     * last values.
     */
    fun RespuestaGetSaldoFallida(ex: Exception){
        if(!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
            try {
                if (!TS_GlobalAplication.servidorSinResponder) {
                    val dialogMSJ =
                        TS_dialog_mensaje.newInstance(
                            "Información",
                            "VE: Error Obtener Saldo -> " + ex.message
                        )
                    dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
                }
            }
            catch (ex:Exception){}
        }
        else
            DibujarVentana()
    }
    /**
     * A new token is requested only when no pair is waiting in ObtenerTokenEnviar. Pending pairs
     * go out first through MandarTokensMultiple, whose chain reaches getSaldoConsultado and can
     * come back here. The template turns a null GetPrimerTitulo result into the text "null". "sec"
     * is the last billete token's numOperacion, or 0 without one.
     */
    fun SolicitarToken(){
        if (TS_Util.EstaConexionActiva()) {
            if(TS_Util.ObtenerTokenEnviar()==null) {
                val tit: String = "${TS_Util.GetPrimerTitulo()}"
                val seqUltOperacion: Int =
                    if (TS_GlobalAplication.ultimoTokenBillete != null)
                        TS_GlobalAplication.ultimoTokenBillete!!.numOperacion
                    else 0
                val jsonLogin = JSONObject()
                jsonLogin.put("cla", "tok")
                jsonLogin.put("ins", "cre")
                jsonLogin.put("tit", tit)
                jsonLogin.put("sec", seqUltOperacion)
                TS_Util.realizarPeticionVolley(
                    requireContext(),
                    jsonLogin,
                    ::RespuestaGetTokenObtenida,
                    ::RespuestaGetTokenFallida
                )
            }
            else
                MandarTokensMultiple(requireContext())
        } else {
            if (!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
                val dialogMSJ = TS_dialog_mensaje.newInstance(
                    "Información",
                    "No hay conexión, no puede obtenerse saldo"
                )
                dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
            }
            DibujarVentana()
        }
    }
    /**
     * The received token is stored through AlmacenarToken before DibujarVentana, so the countdown
     * that DibujarVentana starts reads the new expiry.
     */
    fun RespuestaGetTokenObtenida(response: String){
        val strResp = response.toString()
        val jsonRespuesta = JSONObject(strResp)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {
            var strToken: String = jsonRespuesta.getString("tkn")
            TS_Util.AlmacenarToken(strToken)
            imgTknRenew.setColorFilter(requireContext().getColor(R.color.TS_CTgray))
            DibujarVentana()
            txtInicioFechaAct.text = getString(R.string.TS_Actualizado) + " " + TS_Util.dateToString(Date())
        }
        else {
            if(!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
                try {
                    val dialogMSJ = TS_dialog_mensaje.newInstance(
                        "Información",
                        "Error al obtener Token:" + jsonRespuesta.optString(
                            "coderr"
                        )
                    )
                    dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
                }
                catch (ex:Exception){}
            }
            val codError = jsonRespuesta.getString("coderr")
            if (!TS_Util.ComprobarReinicioSesion(
                    codError,
                    requireContext(),
                    childFragmentManager,
                    null,
                    this
                )
            ) {
                DibujarVentana()
            }
        }
    }
    /**
     * On a network failure the display is still redrawn with the token and saldo already held.
     */
    fun RespuestaGetTokenFallida(ex: Exception){
        if(!TS_GlobalAplication.entradaExcepcional && !TS_GlobalAplication.servidorSinResponder) {
            try {
                val dialogMSJ =
                    TS_dialog_mensaje.newInstance(
                        "Información",
                        "Error al conectar al servidor (token):" + ex.message
                    )
                dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
            }
            catch (ex:Exception){}
        }
        DibujarVentana()
    }
    /**
     * Always refreshes the saldo text. The countdown starts only when a saldo token exists;
     * without one, txtSaldoTiempo keeps its previous text.
     */
    fun DibujarVentana(){
        txtSaldoDisponible.text=TS_Util.SaldoDecimal(TS_GlobalAplication.saldoUsuario, true)
        if(TS_GlobalAplication.ultimoTokenSaldo!=null)
            DibujarCaducidadToken()
    }

    /**
     * Asks for up to 9999 movements of the current session, using the login's idSesion. It runs on
     * the application context and, unlike the other requests here, without checking
     * EstaConexionActiva first.
     */
    fun ObtenerHistoricoSesion(){
        TS_GlobalAplication.credencialesLogin!!.let {
            val jsonLogin = JSONObject()
            jsonLogin.put("cla", "cta")
            jsonLogin.put("ins", "mov")
            jsonLogin.put("nummov", 9999)
            jsonLogin.put("sesion", it.idSesion)
            val applicationContext = requireActivity().applicationContext
            TS_Util.realizarPeticionVolley(
                applicationContext,
                jsonLogin,
                ::VolleyHistoricoSesionObtenido,
                ::VolleyHistoricoSesionFallido
            )
        }
    }
    /**
     * The global list is cleared and refilled with every movement in the answer, and that list
     * feeds the llGastosSesion dialog. Types BIL, BON, ANU and PEN each add the negated importe;
     * BIL counts as a billete, BON as a bonificación, and ANU and PEN both as anulaciones. Other
     * types are stored but not counted. For example, two BIL with importe -120 and one BON with 20
     * give 220, shown as the SaldoDecimal of 220 followed by "(2 billetes, 1 bonificación)".
     */
    fun VolleyHistoricoSesionObtenido(response: String){
        val respBill = response.toString()
        val jsonRespuesta = JSONObject(respBill)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {
            val extractedArray = jsonRespuesta.getJSONArray("mov")
            if(extractedArray.length()>0) {
                var importe=0
                var bonif=0
                var anulado=0
                var movi=0
                TS_GlobalAplication.listaBilletesSessionOnline.clear()
                val limit=extractedArray.length()-1
                for (i in 0..limit) {
                    val movimientoActual : TS_Movimiento = Gson().fromJson(extractedArray.getString(i), TS_Movimiento::class.java)
                    when (movimientoActual.tipo) {
                        "BIL" -> {
                            importe+=-movimientoActual.importe
                            movi+=1
                        }
                        "BON" -> {
                            importe+=-movimientoActual.importe
                            bonif+=1
                        }
                        "ANU" -> {
                            importe+=-movimientoActual.importe
                            anulado+=1
                        }
                        "PEN" -> {
                            importe+=-movimientoActual.importe
                            anulado+=1
                        }
                    }
                    TS_GlobalAplication.listaBilletesSessionOnline.add(movimientoActual)
                }
                // A comma is placed after the billetes when bonificaciones or anulaciones follow,
                // and between bonificaciones and anulaciones only when both exist. For example,
                // one BIL and one ANU read "(1 billete, 1 anulación)".
                if(movi>0||bonif>0||anulado>0) {
                    TS_GlobalAplication.totalSesionOnline =
                        TS_Util.SaldoDecimal(importe, true) + " (" +
                            (if (movi > 0) "${movi} ${if (movi == 1) "billete" else "billetes"}" else "") +
                            (if (movi > 0 && (bonif > 0 || anulado > 0)) ", " else "") +
                            (if (bonif > 0) "${bonif} ${if (bonif == 1) "bonificación" else "bonificaciones"}" else "")  +
                            (if (bonif > 0 && anulado > 0) ", " else "") +
                            (if (anulado > 0) "${anulado} ${if (anulado == 1) "anulación" else "anulaciones"}" else "") +
                            ")"
                    txtSaldoGastado.setText(TS_GlobalAplication.totalSesionOnline)
                }
            }
            else{
                // The no-operations text only replaces the message when no local billete is
                // cached, and the response's "coderr" is then checked for a session restart.
                if(ultBilLocal=="") {
                    txtNoBilleteMensaje.setText("No se han realizado operaciones en este dispositivo")
                    val codError = jsonRespuesta.getString("coderr")
                    TS_Util.ComprobarReinicioSesion(
                        codError,
                        requireContext(),
                        childFragmentManager,
                        null,
                        this
                    )
                }
            }
        } else {
            txtNoBilleteMensaje.setText("No se pudo obtener información del viaje")
        }
    }
    fun VolleyHistoricoSesionFallido(ex: Exception){
        txtNoBilleteMensaje.setText("No se pudo obtener información del viaje")
    }
    /**
     * Id 0 together with the app installation id asks for the latest billete. Nothing is requested
     * offline, so the cached drawing from onResume stays.
     */
    fun ObtenerUltimoBillete(){
        if (TS_Util.EstaConexionActiva()) {
            val jsonLogin = JSONObject()
            jsonLogin.put("cla", "cta")
            jsonLogin.put("ins", "bil")
            jsonLogin.put("id", 0)
            jsonLogin.put("instapp", TS_GlobalAplication.idInstalacionApp)
            TS_Util.realizarPeticionVolley(
                requireContext(),
                jsonLogin,
                ::VolleyDatosBilleteObtenido,
                ::VolleyDatosBilleteFallido
            )
        }
    }
    /**
     * The first entry of "bil" is cached as "ultimoBillete" so the next onResume can compare it
     * with the local one. It is then drawn, replacing whatever onResume drew, even a newer local
     * billete.
     */
    fun VolleyDatosBilleteObtenido(response: String){
        val respBill = response.toString()
        val jsonRespuesta = JSONObject(respBill)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {
            if (jsonRespuesta.getJSONArray("bil").length() > 0) {
                val obj = jsonRespuesta.getJSONArray("bil").get(0).toString()
                val ultimoBillete: TS_Billete = Gson().fromJson(obj, TS_Billete::class.java)
                val editor = TS_GlobalAplication.encryptedSharedPref.edit()
                editor.putString("ultimoBillete"+TS_GlobalAplication.credencialesLogin!!.key, Gson().toJson(ultimoBillete)).commit()
                DibujarBillete(ultimoBillete)
                cvBillete.visibility = ConstraintLayout.VISIBLE
                cvNoBillete.visibility = ConstraintLayout.GONE
            }
            else {
                txtNoBilleteMensaje.setText("No se han realizado viajes")
                var codError = jsonRespuesta.getString("coderr")
                TS_Util.ComprobarReinicioSesion(codError, requireContext(), childFragmentManager, null, this)
            }
        } else {
            txtNoBilleteMensaje.setText("No se pudo obtener información del viaje")
        }
    }
    fun VolleyDatosBilleteFallido(ex: Exception){
        txtNoBilleteMensaje.setText("No se pudo obtener información del viaje")
    }

    /**
     * Draws a server billete and marks the card as "web", so tapping it loads details for
     * billeteActual. tipoanu 1 or 2 labels it as an anulación in orange-red.
     */
    fun DibujarBillete(bill: TS_Billete){
        tipoBillete="web"
        txtVerDatosInfo.setText("Pulse para ver más detalles")
        billeteActual=bill
        txtLinea.setText(bill.nomlin)
        txtOrigen.setText(bill.nomori)
        txtDestino.setText(bill.nomdes)
        if(bill.tipoanu!=null &&(bill.tipoanu==1||bill.tipoanu==2)) {
            txtTipoBillete.text = "Anulación de Billete"
            txtTipoBillete.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_OrangeRed))
        }
        else {
            txtTipoBillete.text = "Billete"
            val typedValue = TypedValue()
            txtTipoBillete.setTextColor(ContextCompat.getColor(requireContext(), TS_Util.colorPrimario))
        }
        // With bonificaciones, their imp values are summed and the net is importe plus that sum.
        // For example, importe 200 with imps 50 and 30 shows 80 applied and a net of 280. More
        // than one entry shows "Varios"; otherwise the single concepto is shown. The main importe
        // is then plain black, while without bonificaciones it is bold in the primary color.
        if(bill.bonif!=null){
            llBonifAplicadas.visibility= LinearLayout.VISIBLE
            llImpNeto.visibility= LinearLayout.VISIBLE
            val arrayBonif = bill.bonif!!
            var val1 = 0
            for (i in arrayBonif)
                val1+=i.imp

            if(arrayBonif.size>1)
                txtBonifTipo.setText("Varios")
            else {
                val firstBonif = arrayBonif.first()
                txtBonifTipo.setText(firstBonif.concepto)
            }
            txtBonifAplicadas.setText(TS_Util.SaldoDecimal(val1, true, true))
            txtImpNeto.setText(TS_Util.SaldoDecimal(bill.importe + val1, true, true))
            txtImporte.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_black))
            txtImporte.setTypeface(Typeface.DEFAULT)
        }
        else{
            llBonifAplicadas.visibility= LinearLayout.GONE
            llImpNeto.visibility= LinearLayout.GONE
            txtImporte.setTextColor(ContextCompat.getColor(requireContext(), TS_Util.colorPrimario))
            txtImporte.setTypeface(Typeface.DEFAULT_BOLD)
        }

        // Code 0 means no origin or destination, so the row is hidden.
        llOrigen.visibility=if(bill.codori==0) LinearLayout.GONE else LinearLayout.VISIBLE
        llDestino.visibility=if(bill.coddes==0) LinearLayout.GONE else LinearLayout.VISIBLE
        txtImporte.setText(TS_Util.SaldoDecimal(bill.importe, true, true))

        cvBillete.visibility = ConstraintLayout.VISIBLE
        // Shows the count of saltos followed by the origin and destination zones, such as "3
        // (1➔4)".
        txtNumSaltos.setText("${bill.saltos} (${bill.zori}➔${bill.zdes})")
        txtFechaBill.setText(TS_Util.parsearFecha(bill.fecha))

    }
    /**
     * Draws the locally stored billete and marks the card "local", so taps do nothing. Local
     * billetes never show the bonificación or net rows. The total line is built from the
     * "UltBillNumViaj" and "UltBillSuma" entries as count, " x ", the importe text, "=" and the
     * sum. An empty string stands in for either entry when it is missing.
     */
    fun DibujarBilleteLocal(bill: Billete){
        tipoBillete="local"
        txtVerDatosInfo.setText("Mostrando datos locales")
        txtLinea.setText(bill.nomLin)
        txtOrigen.setText(bill.nomOri)
        txtDestino.setText(bill.nomDes)
        if(bill.esAnulacion) {
            txtTipoBillete.text = "Anulación Billete"
            txtTipoBillete.setTextColor(ContextCompat.getColor(requireContext(), R.color.TS_OrangeRed))
            txtImporte.setTextColor(ContextCompat.getColor(requireContext(), TS_Util.colorPrimario))
        }
        else {
            txtTipoBillete.text = "Billete"
            txtTipoBillete.setTextColor(ContextCompat.getColor(requireContext(), TS_Util.colorPrimario))
            txtImporte.setTextColor(ContextCompat.getColor(requireContext(), TS_Util.colorPrimario))
        }

        llBonifAplicadas.visibility= LinearLayout.GONE
        llImpNeto.visibility= LinearLayout.GONE
        txtImporte.setTextColor(ContextCompat.getColor(requireContext(), TS_Util.colorPrimario))
        txtImporte.setTypeface(Typeface.DEFAULT_BOLD)

        llOrigen.visibility= if(bill.codOri==0) LinearLayout.GONE else LinearLayout.VISIBLE
        llDestino.visibility= if(bill.codDes==0) LinearLayout.GONE else LinearLayout.VISIBLE
        txtImporte.setText(TS_Util.SaldoDecimal(bill.importe!!, true, true))

        cvBillete.visibility = ConstraintLayout.VISIBLE
        txtNumSaltos.setText("${bill.saltos} (${bill.zonaOri}➔${bill.zonaDes})")
        txtFechaBill.setText(bill.fechaBillete)
        val sumaviaje= TS_GlobalAplication.encryptedSharedPref.getString("UltBillSuma"+TS_GlobalAplication.credencialesLogin!!.key, "")
        val numviajes= TS_GlobalAplication.encryptedSharedPref.getString("UltBillNumViaj"+TS_GlobalAplication.credencialesLogin!!.key, "")
        txtImporteTotal.setText(numviajes+" x "+txtImporte.text+"="+sumaviaje)
    }

    /**
     * Grays the refresh icon when the remaining time is above ObtenerTiempoRefrescoToken's
     * threshold. It then replaces any running tick and runs the first one synchronously.
     */
    fun DibujarCaducidadToken(){
        val tiempo= TS_Util.ObtenerTiempoCaducidadRestante(TS_GlobalAplication.ultimoTokenSaldo!!)
        caducidadToken= TS_GlobalAplication.ultimoTokenSaldo!!.caducidadMilis
        val compare=TS_Util.ObtenerTiempoRefrescoToken(caducidadToken)
        if(tiempo>compare) {
            if (getContext() != null)
                imgTknRenew.setColorFilter(requireContext().getColor(R.color.TS_CTgray))
        }

        if (runnable != null)
            handler.removeCallbacks(runnable!!)
        // Checks run in a fixed order on each tick: a pending invalidar, then an auto-refresh when
        // TokenAutoRefrescable is true while connected and added, then the green cooldown tint,
        // then the time text. Each SolicitarToken branch returns without re-posting, because the
        // token callbacks reach DibujarVentana, which starts a new chain. An expired token stops
        // the ticks when offline and requests a new token when online. If the token becomes null
        // between ticks, the tick simply does nothing.
        runnable=object:Runnable{
            override fun run() {
                if (TS_GlobalAplication.ultimoTokenSaldo != null) {
                    var tiempo = TS_Util.ObtenerTiempoCaducidadRestante(
                        TS_GlobalAplication.ultimoTokenSaldo!!
                    )
                    if (invalidar) {
                        invalidar = false
                        SolicitarToken()
                        return
                    }
                    if (TS_Util.TokenAutoRefrescable(TS_GlobalAplication.ultimoTokenSaldo!!)
                        && TS_Util.EstaConexionActiva()&&
                        isAdded) {
                        SolicitarToken()
                        return
                    }
                    val refrescable = TS_Util.YaPuedeRefrescar(
                        fechaUltimoCooldown
                    )
                    if (refrescable &&
                        TS_Util.EstaConexionActiva() && getContext()!=null) {
                        imgTknRenew.setColorFilter(
                            requireContext().getColor(
                                R.color.TS_CTgreen
                            )
                        )
                    }
                    if (tiempo > 0)
                        txtSaldoTiempo.setText(disponibleHasta +
                                "${TS_Util.MilisToHHMMSSorMMSS(
                                    tiempo
                                )}.")
                    else {
                        txtSaldoTiempo.setText(caducado)
                        if (!TS_Util.EstaConexionActiva())
                            handler.removeCallbacks(runnable!!)
                        else
                            SolicitarToken()
                        return
                    }

                    // Re-posts itself every second; it stops by removal, on expiry, or when the
                    // token becomes null.
                    handler.postDelayed(this, 1000)

                }
            }
        }
        runnable!!.run()
    }
    /**
     * Opens TS_ReaderCardActivity with no extras; the travel button decides beforehand whether it
     * may be opened.
     */
    fun IniciarCardReader(){

        val intent = Intent(requireContext(), TS_ReaderCardActivity::class.java)
        startActivity(intent)
    }
    /**
     * Binds every view used above and installs the two card listeners. It also stores the address
     * from TS_Util.getUrl() into url.
     */
    fun InicializarVariables(rootView:View){
        url=TS_Util.getUrl()
        txtErrorSaldo = rootView.findViewById(R.id.TS_txtInicioErrorSaldo)
        txtSaldoTiempo = rootView.findViewById(R.id.TS_txtSaldoTiempo)
        txtMensajeTransmitir=rootView.findViewById(R.id.TS_txtInicioTramsmitir)
        txtSaldoDisponible=rootView.findViewById(R.id.TS_txtCRSaldo)
        txtInicioFechaAct=rootView.findViewById(R.id.TS_txtInicioSCActualizado)
        btnRecargarSaldo=rootView.findViewById(R.id.TS_btnInicioRecargar)
        btnNuevoViaje=rootView.findViewById(R.id.TS_btnInicioSubirBus)
        imgTknRenew=rootView.findViewById(R.id.TS_imgRenew)
        btnTkn=rootView.findViewById(R.id.TS_btnInicioTkn)

        txtImporte=rootView.findViewById(R.id.TS_txtInicioImporte)
        txtOrigen=rootView.findViewById(R.id.TS_txInicioOrigen)
        txtDestino=rootView.findViewById(R.id.TS_txtInicioDestino)
        txtLinea=rootView.findViewById(R.id.TS_txtInicioLinea)
        txtImporteTotal=rootView.findViewById(R.id.TS_txtInicioImpTotal)
        txtNombre=rootView.findViewById(R.id.TS_txtInicioNombreUsuario)
        txtFechaBill=rootView.findViewById(R.id.TS_tstInicioFechaBill)
        txtNumSaltos=rootView.findViewById(R.id.TS_txtInicioSaltos)
        cvNoBillete=rootView.findViewById(R.id.TS_cvInicioNoBillete)
        cvBillete=rootView.findViewById(R.id.TS_cvInicioBillete)
        txtNoBilleteMensaje=rootView.findViewById(R.id.TS_txtInicioMsjNoBill)
        txtTipoBillete=rootView.findViewById(R.id.TS_txtInicioTipo)
        txtVerDatosInfo=rootView.findViewById(R.id.TS_incioMasDetalles)
        llOrigen=rootView.findViewById(R.id.TS_llInicioOrigen)
        llDestino=rootView.findViewById(R.id.TS_llInicioDestino)
        llBonifAplicadas=rootView.findViewById(R.id.TS_llInicioBonifApli)
        llImpNeto=rootView.findViewById(R.id.TS_llInicioImpNeto)
        llAnulado=rootView.findViewById(R.id.TS_llInicioAnulado)
        txtBonifAplicadas=rootView.findViewById(R.id.TS_txtInicioBonifApli)
        txtImpNeto=rootView.findViewById(R.id.TS_txtInicioImpNeto)
        txtBonifTipo=rootView.findViewById(R.id.TS_txtInicioBonifApliTipo)
        imgBilleteTitulo=rootView.findViewById(R.id.TS_imgCRUltimoMovimientoT)
        txtBilleteTitulo=rootView.findViewById(R.id.TS_txtCRUltimoMovimientoT)
        txtSaldoGastado=rootView.findViewById(R.id.TS_txtInicioDatosSesion)
        txtTituloActual=rootView.findViewById(R.id.TS_txtInicioTitulo)
        txtUsuarioActual=rootView.findViewById(R.id.TS_txtInicioUsuario)
        txtCodigoActual=rootView.findViewById(R.id.TS_txtInicioCodigo)
        imgUsuario=rootView.findViewById(R.id.TS_imgUsuario)

        cvBillete.setOnClickListener {
            if(tipoBillete=="web") {
                billetePulsado()
            }
        }

        llGastosSesion =rootView.findViewById(R.id.TS_llInicioDatosSesion)
        // Builds an HTML table of the session's movements from a copy of the global list. Rows
        // with concepto "Carga" are skipped and the rest are summed. The total header is added
        // only when the list has more than one entry, counting "Carga" entries too. For example, a
        // list with one Carga and one BIL shows a header whose total is just the BIL. The view is
        // disabled while this runs and re-enabled at the end.
        llGastosSesion.setOnClickListener {
            llGastosSesion.isEnabled=false
            if(TS_Util.EstaConexionActiva()){
                var s = ""
                var total=0
                for (i in TS_GlobalAplication.listaBilletesSessionOnline.toMutableList()) {
                    if(i.concepto!="Carga") {
                        total+=i.importe
                        s +=
                            "<tr><td>" + i.concepto + "</td>" +
                                    "<td style=\"text-align: right;\">" + TS_Util.SaldoDecimal(i.importe, true, false, true) + "</td></tr>"
                    }
                }
                if(TS_GlobalAplication.listaBilletesSessionOnline.size>1)
                    s =
                    "<table style=\"width:100%\">" +
                                "<tr><td><b style=\"color:green;\">Total Consumido:<b></td>" +
                                "<td style=\"text-align: right;\">" + TS_Util.SaldoDecimal(total, true, false, true) + "</td>" +
                                "</tr>" +
                                "<tr><td colspan=\"2\"><hr></td></tr>" +
                                (s) +
                                "</table>"
                else
                    s =
                        "<table style=\"width:100%\">" +
                                (s) +
                                "</table>"

                // Nothing was added, so the table is empty and an informational dialog is shown
                // instead of the movement dialog.
                if(s!="<table style=\"width:100%\"></table>") {
                    val ft = parentFragmentManager.beginTransaction()
                    var prev = parentFragmentManager.findFragmentByTag("DialogConsumoSesion")
                    if (prev != null) {
                        ft.remove(prev)
                    }
                    ft.addToBackStack(null)

                    val dialParadas = TS_Dialog_MovimientoSesion.newInstance(s)
                    dialParadas.show(childFragmentManager, "DialogConsumoSesion")
                }
                else{
                    TS_Util.lanzarDialog(
                        "Información",
                        "Aún no se ha realizado ningún movimiento de saldo.",
                        getChildFragmentManager(),
                        "DialogDatosSesionOffline"
                    )
                }
            }
            else {
                txtSaldoGastado.setText("Sin conexión")
                TS_Util.lanzarDialog(
                    "Información",
                    "Sin conexión, conectese a una red para ver los datos.",
                    getChildFragmentManager(),
                    "DialogDatosSesionOffline"
                )
            }
            llGastosSesion.isEnabled=true
        }
    }

    /**
     * Loads full details for billeteActual and opens them in a dialog. It returns early while the
     * previous detail dialog is still visible. Offline, it only shows a message, and the card
     * stays enabled.
     */
    fun billetePulsado(){
        if(ultimoDialog!=null&&ultimoDialog!!.isVisible)
            return
        if(TS_Util.EstaConexionActiva()){
            // The card stays disabled until the answer arrives.
            cvBillete.isEnabled=false
            val jsonLogin = JSONObject()
            jsonLogin.put("cla", "cta")
            jsonLogin.put("ins", "bil")
            jsonLogin.put("id", billeteActual!!.id)
            TS_Util.realizarPeticionVolley(requireContext(),
                jsonLogin,
                ::VolleyDatosInfoBilleteObtenido,
                ::VolleyDatosInfoBilleteFallido
            )
        }
        else {
            val dialogMSJ = TS_dialog_mensaje.newInstance(
                "Información",
                "No hay conexión, no se pudo obtener más información sobre el billete"
            )
            dialogMSJ.show(childFragmentManager, "DialogVerTransaccion")
        }
    }
    /**
     * The detailed billete is cached as "ultimoBillete" and redrawn, so the card matches what the
     * dialog shows. The card is re-enabled on both the success and the error path. Errors that
     * don't restart the session are reported through ProcesarError on the parent fragment manager.
     */
    fun VolleyDatosInfoBilleteObtenido(response: String){
        val respBill = response.toString()
        val jsonRespuesta = JSONObject(respBill)
        if (TS_Util.EsRespuestaOk(jsonRespuesta)) {

                val obj = jsonRespuesta.getJSONArray("bil").get(0).toString()
                val billetePulsado: TS_Billete = Gson().fromJson(obj, TS_Billete::class.java)
                val editor = TS_GlobalAplication.encryptedSharedPref.edit()
                editor.putString("ultimoBillete"+TS_GlobalAplication.credencialesLogin!!.key, Gson().toJson(billetePulsado)).commit()
                DibujarBillete(billetePulsado)

            val ft = parentFragmentManager.beginTransaction()
            var prev = parentFragmentManager.findFragmentByTag("DialogVerBillete")
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)

            val dialParadas = TS_Dialog_TransaccionesBillete.newInstance(
                billetePulsado
            )
            ultimoDialog=dialParadas
            dialParadas.show(childFragmentManager, "DialogVerBillete")
            cvBillete.isEnabled=true
        } else {
            cvBillete.isEnabled=true
            var codError = jsonRespuesta.getString("coderr")
            if(!TS_Util.ComprobarReinicioSesion(codError, requireContext(), childFragmentManager, null, this)){
                TS_Util.ProcesarError(
                    "Se ha producido un error obteniendo los datos, disculpe las molestias",
                    null,
                    parentFragmentManager,
                    "DialogErrorUltBill"
                )
            }
        }
    }
    /**
     * A network failure also re-enables the card and reports the exception message.
     */
    fun VolleyDatosInfoBilleteFallido(ex: Exception){
        cvBillete.isEnabled=true
        TS_Util.ProcesarError(
            "Error: " + ex.message,
            null,
            parentFragmentManager,
            "DialogErrorUltBill"
        )
    }

    /**
     * Carries only the countdown ticks, kept apart from handlerRes so that removing one chain
     * never cancels the other.
     */
    val handler = Handler()
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Ts_fragment_inicio().apply {

            }
    }


}
