package net.drateto.tecnosisasyncpay.Objects

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.StringRequest

import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_Generico
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_NoVolverMostrar
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_TransaccionesInfo
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_mensaje
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_LoginActivity
import net.drateto.tecnosissaldo.Objects.TS_Usuarios
import net.drateto.tecnosissaldo.Objects.Titulos

import org.apache.commons.codec.binary.Hex
import org.json.JSONArray
import org.json.JSONObject

//object para consultar si hay tokens pendientes de envio a nivel general de la app
public object TS_Util {

    public val url: String= "https://payments.example/api/app/cmd?pwd=PASSWORD_PLACEHOLDER"

    /**
     * Starts as true until the first check. getConnectivityStatusString updates it through
     * CambiarEstadoConexion.
     */
    var conexionActiva: Boolean = true

    /**
     * A missing "serv2" key and a false one both leave the default server.
     */
    public fun getUrl(conSesion: Boolean = true): String{
        val sharedPref = TS_GlobalAplication.encryptedSharedPref
        var urlTemp = url
        if(sharedPref.contains("serv2")){
            if(sharedPref.getBoolean("serv2", false)){
                urlTemp+="&s=2"//prueba
            }
        }
        // With a logged-in session the session parameter is appended after any "&s=2" added above.
        if(conSesion && TS_GlobalAplication.credencialesLogin != null){
            // con sesion solo se añade el parametro de sesion
            urlTemp = urlTemp + "&ses=${TS_GlobalAplication.credencialesLogin!!.idSesion}"
        }
        return urlTemp
    }

    public fun CambiarEstadoConexion(activa: Boolean){
        conexionActiva = activa
    }

    public fun EstaConexionActiva(): Boolean{
        return conexionActiva
    }

    /**
     * Retorna verdadero si hay algún token pendiente de enviar (lista "tknlist" de
     * encryShPrefTokenPar). Si no hay ninguno pendiente, retorna falso.
     */
    public fun HayTokensEnCola(): Boolean{
        return numTokensEnCola() > 0
    }

    /**
     * Analiza la jsonObject respuesta a una petición y retorna un booleano con su estado
     * Verdadero en caso de respuesta correcta (coderr = 0). Falso en caso de error.
     *
     * @param  jsonObj JSONObject pasado como respuesta a una petición realizada
     */
    public fun EsRespuestaOk(jsonObj: JSONObject): Boolean{
        var ok: Boolean = false;
        // getString throws if "coderr" is missing. Only the exact text "0" counts as success.
        var coderr = jsonObj.getString("coderr")
        if(coderr == "0"){ok = true}
        return ok
    }

    /**
     * Pop-Up advirtiendo de un error posterior al proceso de comprobacion de tokens.
     * //DESHABILITADO O NO TERMINADO
     *
     * @param  jsonObj JSONObject retornado por API
     */
    public fun LanzarDialogError(jsonObj: JSONObject){
        val dialog = TS_dialog_mensaje.newInstance("Error", ControlarDescerr(jsonObj, ""))
    }

    /**
     * Obtener el siguiente par de tokens dentro de la lista de tokens listos para enviar, o null
     * si no hay ninguno.
     */
    public fun ObtenerTokenEnviar(): TS_TokenPar?{
        // The head of the queue, which is the oldest pair.
        return ObtenerListaTokens().firstOrNull()
    }

    /**
     * Eliminar primer token (enviado correctamente y con respuesta) de la lista de tokens listos a enviar
     */
    public fun EliminarPrimerToken(){
        // Call only after the server has processed the head pair. The stored queue is rewritten at
        // once.
        EliminarListaTokens(1)
    }

    /** Pares de tokens (venta) pendientes de enviar, en el orden en que se hicieron. */
    fun ObtenerListaTokens(): List<TS_TokenPar> {
        // Read from storage on every call, so a stored value that is not a list throws here (see
        // getList).
        return getList<TS_TokenPar>(TS_GlobalAplication.encryShPrefTokenPar, "tknlist")
    }

    fun numTokensEnCola(): Int {
        return ObtenerListaTokens().size
    }

    /** La cola como la recibe "app/bil": [{"toksdo": …, "tokbil": …}, …]. */
    fun ObtenerListaTokensEnvio(): JSONArray {
        val registros = JSONArray()
        for (par in ObtenerListaTokens()) {
            // The array keeps queue order, so after a reply EliminarListaTokens(n) can drop the
            // first n pairs.
            registros.put(JSONObject().put("toksdo", par.tokenSdo).put("tokbil", par.tokenBil))
        }
        return registros
    }

    /** Quita de la cabeza de la cola los n pares que el servidor ya ha procesado. */
    fun EliminarListaTokens(n: Int) {
        // When n is at least the size, an empty list is left. A negative n throws.
        val restantes = ObtenerListaTokens().drop(n)
        // commit writes before returning, so the stored queue no longer holds the dropped pairs
        // when this ends.
        TS_GlobalAplication.encryShPrefTokenPar.edit().putString("tknlist", Gson().toJson(restantes)).commit()
        // The in-memory copy mirrors storage. A new ArrayList keeps later changes to it apart from
        // restantes.
        TS_GlobalAplication.listaTokenPar = ArrayList(restantes)
    }

    fun getPreferredLocale(context: Context): String {
        val sharedPref = context.getSharedPreferences("TS_idioma", Context.MODE_PRIVATE)
        // The "!!" relies on the "sys_def" default being returned when the key is absent.
        return sharedPref.getString("preferred_locale", "sys_def")!!
    }

    fun setPreferredLocale(localeCode: String, context: Context) {
        val sharedPref = context.getSharedPreferences("TS_idioma", Context.MODE_PRIVATE)
        // apply writes in the background, but getPreferredLocale sees the new value at once.
        sharedPref.edit().putString("preferred_locale", localeCode).apply()

    }

    fun parsearFecha(fecha: String, soloFecha: Boolean = false): String{
        if(soloFecha){
            // Only the first 8 characters are read, as yyyy/MM/dd. Fewer than 8 throws.
            return fecha.substring(0,4)+"/"+fecha.substring(4,6)+"/"+fecha.substring(6,8)
        }
        // Expects at least 12 characters as yyyyMMddHHmm followed by seconds, e.g.
        // "20240131235959" gives "2024/01/31 23:59:59". Shorter input throws.
        var fechaParseada = fecha.substring(0,4)+"/"+fecha.substring(4,6)+"/"+fecha.substring(6,8)+" "+
                fecha.substring(8,10)+":"+fecha.substring(10,12)+":"+fecha.substring(12)

        return fechaParseada
    }


    fun CaducidadToken(token: String): Int{
        // Field 6 of the "|"-separated token is read as an Int. Fewer fields or a non-numeric
        // value throws.
        return token.split("|")[6].toInt()
    }

    fun SaldoToken(token: String): Int{
        // Field 7 of the "|"-separated token is the balance in cents as used by SaldoDecimal.
        return token.split("|")[7].toInt()
    }

    fun TokenCaducado(sharedPref: SharedPreferences, token: TS_TokenSaldo): Boolean {
        // Expired once the creation time plus the lifetime (minutes) has passed.
        return ObtenerTiempoCaducidadRestante(token) <= 0
    }

    fun ObtenerTiempoCaducidadRestante(token: TS_TokenSaldo): Long {
        // Wall-clock time, so changing the device clock changes the remaining time.
        val ahora : Long = Calendar.getInstance().getTimeInMillis()

        // Positive while the token is still valid, zero or negative once expired, e.g. 5 minutes
        // with 120000 ms elapsed gives 180000.
        return token.fechaCaducidadMilis - ahora
    }

    /**
     * Blocking request. It returns the server reply, or an error object with coderr "-1" for an
     * interruption, a Volley failure or a timeout.
     */
    fun runInputStreamRequest(
        url: String?,
        context: Context
    ): JSONObject {

        // The future is both listener and error listener, so a Volley error surfaces as
        // ExecutionException from get.
        val future = RequestFuture.newFuture<JSONObject>()
        // A non-null JSONObject body makes Volley send this request as POST, here with "{}".
        val peticion = JsonObjectRequest(url, JSONObject(), future, future)
        // The shared request queue of the application is used.
        val cola = ObtenerCola(context)
        cola.add(peticion)

        // Volley delivers the reply on the main thread, so a get made there only ends at the 30 s
        // timeout.
        try {
            // Puede bloquear cierto tiempo y se debe llamar desde un hilo secundario
            var resposta : JSONObject = future.get(30, TimeUnit.SECONDS)
            return resposta
        } catch (e: InterruptedException) {
            Log.e("Volley interrupted.", e.stackTraceToString())
            // Returns an error reply carrying the exception text.
            return respuestaError(e)
        } catch (e: ExecutionException) {
            Log.e("Volley failed.", e.stackTraceToString())
            return respuestaError(e)

        } catch (e: TimeoutException) {
            Log.e("Volley timed out.", e.stackTraceToString())
            return respuestaError(e)
        }
    }

    /**
     * coderr "-1" never equals the "0" of EsRespuestaOk, so callers treat it like a server error.
     * descerr carries the exception text for ControlarDescerr.
     */
    private fun respuestaError(e: Exception): JSONObject {
        return JSONObject().put("coderr", "-1").put("descerr", e.toString())
    }


    /**
     * reified T lets the TypeToken carry the element type so Gson restores T instead of generic
     * maps.
     */
    inline fun <reified T> addItemToList(sharedPref: SharedPreferences, spListKey: String, item: T) {
        // A missing or blank value starts an empty list. The item is appended at the end, and
        // duplicates are kept.
        val jsonItem = sharedPref.getString(spListKey, "")
        val previousIds: MutableList<T> = if (!jsonItem.isNullOrBlank()) {
            Gson().fromJson<List<T>>(jsonItem, object : TypeToken<MutableList<T>>() {}.type)
        } else {
            emptyList<T>()
        }.toMutableList()

        previousIds.add(item)

        val newJsonItem = Gson().toJson(previousIds)

        with(sharedPref.edit()) {
            putString(spListKey, newJsonItem)
            // apply writes in the background. Reads through the same SharedPreferences see the new
            // list at once.
            apply()
        }
    }

    /**
     * Removes one stored occurrence of item, matched by equals against the objects rebuilt from
     * JSON. With no match, the list is rewritten unchanged.
     */
    inline fun <reified T> removeItemFromList(sharedPref: SharedPreferences, spListKey: String, item: T) {
        val jsonItem = sharedPref.getString(spListKey, "")
        val previousIds: MutableList<T> = if (!jsonItem.isNullOrBlank()) {
            Gson().fromJson<List<T>>(jsonItem, object : TypeToken<MutableList<T>>() {}.type)
        } else {
            emptyList<T>()
        }.toMutableList()

        // remove drops only the first element equal to item under equals.
        previousIds.remove(item)

        val newJsonItem = Gson().toJson(previousIds)

        with(sharedPref.edit()) {
            putString(spListKey, newJsonItem)
            apply()
        }
    }


    /**
     * Not reified, so element types are taken from the runtime objects when serialised.
     */
    fun <T> putList(sharedPref: SharedPreferences, spListKey: String, list: List<T>) {
        // An empty list is stored as "[]", which getList reads back as empty.
        val newJsonItem = Gson().toJson(list)

        with(sharedPref.edit()) {
            putString(spListKey, newJsonItem)
            apply()
        }
    }

    /**
     * A missing or blank key gives an empty list. The list Gson returns is new, so changing it
     * does not change storage until putList.
     */
    inline fun <reified T> getList(sharedPref: SharedPreferences, spListKey: String): List<T> {
        val jsonItem = sharedPref.getString(spListKey, "")
        val list: List<T> = if (!jsonItem.isNullOrBlank()) {
            // A stored value that is not a JSON list makes Gson throw instead of returning empty.
            Gson().fromJson(jsonItem, object : TypeToken<MutableList<T>>() {}.type)
        } else {
            emptyList()
        }

        return list
    }

    /**
     * Céntimos a unidades, e.g. 1234 gives "12.34". sinSigno shows the amount without its sign
     * (a charge of -150 as "1.50"); conSigno puts "+" before a positive amount ("+1.50").
     */
    public fun SaldoDecimal(saldo: Int, anyadirEuro: Boolean=false, sinSigno: Boolean=false, conSigno: Boolean=false): String{
        // abs overflows only for Int.MIN_VALUE, which stays negative.
        val valor = if(sinSigno) Math.abs(saldo) else saldo
        // The decimal separator follows the default locale.
        var saldoTexto = String.format("%.2f", valor.toDouble()/100)
        // Zero never gets "+", and negative amounts keep their own "-".
        if(conSigno && valor > 0){
            saldoTexto = "+"+saldoTexto
        }

        if(anyadirEuro){
            // The euro sign is appended with no space: "12.34€".
            return saldoTexto+"\u20ac"
        } else {
            return saldoTexto
        }
    }


    public val colorPrimario: Int get() {
        // Exact match on "EMTUSA"; any other model gets the green. The value is a color resource
        // id, still to be resolved with a Context.
        if(TS_GlobalAplication.modeloApp == "EMTUSA"){
            return R.color.TS_emtAzul
        }

        return R.color.TS_CTgreen
    }

    // ---------------------------------------------------------------- Peticiones al servidor

    private var colaPeticiones: RequestQueue? = null
    /**
     * The application context the current queue was built for.
     */
    private var contextoCola: Context? = null

    /** One request queue per application, made on first use. */
    fun ObtenerCola(context: Context): RequestQueue {
        val app = context.applicationContext
        // !== compares identity, so only a different application context object stops the old
        // queue and builds a new one.
        if (colaPeticiones == null || contextoCola !== app) {
            colaPeticiones?.stop()
            // The disk cache lives under "volley" in the app cache folder. HurlStack uses
            // HttpURLConnection.
            colaPeticiones = RequestQueue(DiskBasedCache(java.io.File(app.cacheDir, "volley")), BasicNetwork(HurlStack()))
            // A queue sends nothing until it is started.
            colaPeticiones!!.start()
            contextoCola = app
        }
        return colaPeticiones!!
    }

    /**
     * Posts the JSON body to the API URL (with the login session when conSesion) and hands the
     * reply text to ok, or the error to fail. A failure to reach the server marks it as not
     * responding; a reply clears that mark.
     */
    fun realizarPeticionVolley(context: Context, jsonRequest: JSONObject, ok: (String) -> Unit,
                               fail: (Exception) -> Unit, conSesion: Boolean = true) {
        // getUrl is evaluated when the request is built, so the server and session in use at that
        // moment are the ones sent.
        val peticion = object : StringRequest(Request.Method.POST, getUrl(conSesion),
            { respuesta ->
                TS_GlobalAplication.servidorSinResponder = false
                // Volley runs both callbacks on the main thread, where touching the view is
                // allowed.
                txtErrorServidor?.visibility = View.GONE
                ok(respuesta)
            },
            { error ->
                if (error.networkResponse == null) {
                    TS_GlobalAplication.servidorSinResponder = true
                    MostrarErrorServidor()
                }
                fail(error)
            }) {
            override fun getBodyContentType(): String = "application/json; charset=utf-8"
            // Encoded as UTF-8 to match the charset in the content type.
            override fun getBody(): ByteArray = jsonRequest.toString().toByteArray(Charsets.UTF_8)
        }
        // 20 s per attempt with 0 retries, so Volley never sends this POST twice. A timeout goes
        // to fail.
        peticion.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Replies are neither read from nor written to the disk cache.
        peticion.setShouldCache(false)
        ObtenerCola(context).add(peticion)
    }

    /** Posts a log record {prg, usr, txt} to the log endpoint. */
    fun EnviarLogVolley(context: Context, jsonRequest: JSONObject, ok: (String) -> Unit,
                        fail: (Exception) -> Unit, conSesion: Boolean = true) {
        // Unlike realizarPeticionVolley, this never changes servidorSinResponder or the server
        // notice.
        val peticion = object : StringRequest(Request.Method.POST, getUrlLog(), { ok(it) }, { fail(it) }) {
            override fun getBodyContentType(): String = "application/json; charset=utf-8"
            override fun getBody(): ByteArray = jsonRequest.toString().toByteArray(Charsets.UTF_8)
        }
        peticion.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        peticion.setShouldCache(false)
        ObtenerCola(context).add(peticion)
    }

    fun getUrlLog(): String {
        return "https://payments.example/api/app/log?pwd=PASSWORD_PLACEHOLDER"
    }

    /** The incident form (TS_ContactarActivity), which hands the incident to Android.EnviarIncidencia. */
    fun urlIncidencia(): String {
        // getUrlLimpia ends in "/", so the page name is appended directly.
        return getUrlLimpia() + "incidencia.html"
    }

    /**
     * Stores a log of the app (prg "app", "CrashApduService", "actApp") on the log endpoint, as
     * text in hexadecimal; only while the server asks for logs (nfclog of the login).
     */
    fun AlmacenarLog(login: Login?, prg: String, texto: String, context: Context, fragmentManager: FragmentManager) {
        // enviarLog 0 turns sending off; any other value sends.
        if (TS_GlobalAplication.enviarLog == 0) return
        val json = JSONObject()
        json.put("prg", prg)
        json.put("usr", login?.usuario ?: "")
        // Hexadecimal of the UTF-8 bytes, two lowercase characters per byte: "añ" gives "61c3b1".
        json.put("txt", String(Hex.encodeHex(texto.toByteArray(Charsets.UTF_8))))
        // Both callbacks are empty, so a failed send is neither retried nor reported.
        EnviarLogVolley(context, json, {}, {})
    }

    /** "descerr" of an error reply, or the given text when the server sent none. */
    fun ControlarDescerr(jsonObj: JSONObject, porDefecto: String): String {
        // An empty descerr counts as missing, the same as an absent key.
        val descerr = jsonObj.optString("descerr", "")
        return if (descerr != "") descerr else porDefecto
    }

    /** coderr with which the server says that the session is no longer valid. */
    const val CODERR_SESION = "50"

    /**
     * When the server answers that the session has ended, the user goes back to the login
     * (extra "ErrorSesion"), closing the screen that asked; returns true then.
     */
    fun ComprobarReinicioSesion(coderr: String, context: Context, fragmentManager: FragmentManager,
                                activity: Activity?, fragment: androidx.fragment.app.Fragment?): Boolean {
        // Any other coderr, "0" included, is left to the caller.
        if (coderr != CODERR_SESION) return false
        val intent = Intent(context, TS_LoginActivity::class.java)
        intent.putExtra("ErrorSesion", coderr)
        // NEW_TASK lets a context that is not an activity start the login. CLEAR_TASK removes
        // every screen of the task, so back does not return to the ended session.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
        // Either, both or neither may be null. The login starts in every case.
        activity?.finish()
        fragment?.activity?.finish()
        return true
    }

    // ---------------------------------------------------------------- Ventanas

    fun lanzarDialog(titulo: String, mensaje: String, fragmentManager: FragmentManager, tag: String) {
        // The tag is the fragment tag. Showing with the same tag twice still adds two dialogs.
        TS_dialog_mensaje.newInstance(titulo, mensaje).show(fragmentManager, tag)
    }

    fun lanzarDialogGenerico(titulo: String, html: String, fragmentManager: FragmentManager, tag: String) {
        TS_Dialog_Generico.newInstance(titulo, html, tag).show(fragmentManager, tag)
    }

    /** The error in the screen's error label, when it has one, and in a dialog. */
    fun ProcesarError(mensaje: String, txtError: TextView?, fragmentManager: FragmentManager, tag: String) {
        // A null label goes straight to the dialog.
        txtError?.text = mensaje
        lanzarDialog("Error", mensaje, fragmentManager, tag)
    }

    fun AbrirVentanaMovimiento(movimiento: TS_Movimiento, fragmentManager: FragmentManager) {
        TS_dialog_TransaccionesInfo.newInstance(movimiento).show(fragmentManager, "DialogVerTransaccion")
    }

    /** Asks the server for the movement with that id ("cta/mov") and opens it. */
    fun ObtenerTransaccion(id: Int, context: Context, fragmentManager: FragmentManager) {
        val json = JSONObject()
        json.put("cla", "cta")
        json.put("ins", "mov")
        json.put("id", id)
        realizarPeticionVolley(context, json, { respuesta ->
            val jsonRespuesta = JSONObject(respuesta)
            // A missing "mov" gives null here and falls to the notice below.
            val movimientos = jsonRespuesta.optJSONArray("mov")
            if (EsRespuestaOk(jsonRespuesta) && movimientos != null && movimientos.length() > 0) {
                // Only the first movement is opened. Gson maps its fields by name onto
                // TS_Movimiento.
                AbrirVentanaMovimiento(Gson().fromJson(movimientos.getString(0), TS_Movimiento::class.java), fragmentManager)
            } else {
                // An error reply and an empty list both end here. descerr, when present, replaces
                // the default text.
                lanzarDialog("Información", ControlarDescerr(jsonRespuesta, "No se encontró la operación $id"), fragmentManager, "DialogVerTransaccion")
            }
        }, { ex ->
            lanzarDialog("Error", "No se pudo obtener la operación: " + ex.message, fragmentManager, "DialogVerTransaccion")
        })
    }

    /** The cancellation of a ticket is a movement: opens it. */
    fun VentanaAnuDesdeBillete(idAnu: Int, context: Context, fragmentManager: FragmentManager) {
        ObtenerTransaccion(idAnu, context, fragmentManager)
    }

    /**
     * Only one notice is held. Each AgregarTxtViewErrorServidor replaces it, and any reply in
     * realizarPeticionVolley hides it.
     */
    private var txtErrorServidor: TextView? = null

    /** Adds to the screen the (hidden) notice that the server does not respond. */
    fun AgregarTxtViewErrorServidor(context: Context, vista: ViewGroup) {
        val txt = TextView(context)
        txt.text = "El servidor no responde. Se muestran los datos guardados."
        txt.setBackgroundColor(Color.parseColor("#B00020"))
        txt.setTextColor(Color.WHITE)
        txt.gravity = Gravity.CENTER
        // Padding is in pixels, not dp.
        txt.setPadding(8, 8, 8, 8)
        txt.visibility = View.GONE
        vista.addView(txt, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Earlier screens' notices stay in their views but no longer react to
        // MostrarErrorServidor.
        txtErrorServidor = txt
    }

    fun MostrarErrorServidor() {
        txtErrorServidor?.visibility = View.VISIBLE
    }

    // ---------------------------------------------------------------- Conexión y dispositivo

    /** 0 without connection, 1 Wi-Fi (or other), 2 mobile data. Keeps EstaConexionActiva up to date. */
    fun getConnectivityStatusString(context: Context?): Int {
        // A null context, service or active network all give 0.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capacidades = cm?.getNetworkCapabilities(cm.activeNetwork)
        val estado = when {
            capacidades == null -> 0
            // A network with both cellular and Wi-Fi transports counts as mobile.
            capacidades.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
            else -> 1
        }
        // Every status check also updates conexionActiva.
        CambiarEstadoConexion(estado != 0)
        return estado
    }

    /** Shows the "no connection" label while there is none. */
    fun DibujarEstadoConexion(txtSinConexion: TextView, estado: Int) {
        txtSinConexion.visibility = if (estado == 0) View.VISIBLE else View.GONE
    }

    fun isWifiEnabled(context: Context): Boolean {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return wifi?.isWifiEnabled ?: false
    }

    fun isMobileDataEnabled(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return try { tm?.isDataEnabled ?: false } catch (e: SecurityException) { false }
    }

    /** Whether the network in use reaches the internet (validated by the system's check). */
    fun hayConexionGoogle(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capacidades = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // A network that is up but not validated gives false.
        return capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** The device has NFC and it is on; otherwise says so and returns false. */
    fun checkNFC(activity: Activity, fragmentManager: FragmentManager): Boolean {
        // null means the device has no NFC hardware.
        val adaptador = NfcAdapter.getDefaultAdapter(activity)
        if (adaptador == null) {
            lanzarDialog("NFC", "Este dispositivo no dispone de NFC, necesario para viajar.", fragmentManager, "DialogNFC")
            return false
        }
        // The hardware is present but switched off.
        if (!adaptador.isEnabled) {
            lanzarDialog("NFC", "Active el NFC del dispositivo para poder viajar.", fragmentManager, "DialogNFC")
            return false
        }
        return true
    }

    fun MensajeNoDatosActivados(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Sin conexión")
            .setMessage("Active los datos móviles o conéctese a una red para poder viajar.")
            .setPositiveButton("Aceptar", null)
            .show()
    }

    /** Device data for a person to read in a log. */
    fun getDeviceDataString(context: Context): String {
        return "${ObtenerNombreDispositivo()}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), App ${TS_GlobalAplication.versionApp}"
    }

    /** Device data sent to the server as "infosys". */
    fun getDeviceData(context: Context): String {
        // Fields are joined by "|". A "|" inside the manufacturer or model text would add a field.
        return "${Build.MANUFACTURER}|${Build.MODEL}|${Build.VERSION.SDK_INT}|${TS_GlobalAplication.versionApp}"
    }

    // ---------------------------------------------------------------- Sesión y usuario

    /** MD5 in hexadecimal; the key of a user's stored data is GetHash(usuario%pass). */
    fun GetHash(texto: String): String {
        // 16 bytes, as 32 lowercase hexadecimal characters. The same text always gives the same
        // key.
        val md5 = MessageDigest.getInstance("MD5").digest(texto.toByteArray(Charsets.UTF_8))
        return String(Hex.encodeHex(md5))
    }

    /** The user of the login reply: usu, nom, ape, perfil and the titles "tit". */
    fun GetUsuario(json: JSONObject): TS_Usuarios {
        val titulos = ArrayList<Titulos>()
        val tit = json.optJSONArray("tit")
        if (tit != null) {
            for (i in 0 until tit.length()) {
                val t = tit.getJSONObject(i)
                // Missing fields become 0 or "" instead of throwing.
                titulos.add(Titulos(t.optInt("codtit", 0), t.optString("tit"), t.optString("nomtit")))
            }
        }
        // A missing perfil gives -1, below every level PuedeDebug accepts.
        return TS_Usuarios(json.optString("usu"), json.optString("nom"), json.optString("ape"), titulos, json.optInt("perfil", -1))
    }

    /** Title sent when asking for a balance token: the user's first title. */
    fun GetPrimerTitulo(): String {
        // Empty text when there is no user, no title, or a null tit.
        return TS_GlobalAplication.usuarioActual?.titulos?.firstOrNull()?.tit ?: ""
    }

    /** Clears what belongs to one session of use: its tickets and totals. */
    fun LimpiarSession() {
        TS_GlobalAplication.totalSesion = 0
        // Fixed text with a comma and the euro sign, unlike SaldoDecimal, whose separator follows
        // the locale.
        TS_GlobalAplication.totalSesionOnline = "0,00€"
        TS_GlobalAplication.billetesSession = 0
        TS_GlobalAplication.anulacionesSesion = 0
        TS_GlobalAplication.listaBilletesSession.clear()
        TS_GlobalAplication.listaBilletesSessionOnline.clear()
    }

    /** Forgets the logged-in user (logout, reset). */
    fun ReiniciarGlobales() {
        TS_GlobalAplication.credencialesLogin = null
        TS_GlobalAplication.usuarioActual = null
        TS_GlobalAplication.perfilActual = null
        TS_GlobalAplication.saldoUsuario = 0
        TS_GlobalAplication.ultimoTokenSaldo = null
        TS_GlobalAplication.ultimoTokenBillete = null
        TS_GlobalAplication.entradaExcepcional = false
        TS_GlobalAplication.numNotificaciones = 0
        TS_GlobalAplication.hashId = ""
        // Ends with LimpiarSession, so the next login starts with zero totals.
        LimpiarSession()
    }

    /** Profiles: 0 user, 1 may use the debug options, 2 also the advanced ones. */
    fun PuedeDebug(perfil: Int): Boolean = perfil >= 1

    fun PuedeDebugAvanzado(perfil: Int): Boolean = perfil >= 2

    /** The logged-in user, allowed to, has switched debugging on (options, "debug<key>"). */
    fun UsuarioEnDebug(): Boolean {
        val login = TS_GlobalAplication.credencialesLogin ?: return false
        val usuario = TS_GlobalAplication.usuarioActual ?: return false
        // Both a login and a user are needed. For profile 0 the stored switch alone never turns
        // debugging on.
        return PuedeDebug(usuario.perfil) && TS_GlobalAplication.encryptedSharedPref.getBoolean("debug" + login.key, false)
    }

    /** A debug build of the app. */
    fun AppEnDebug(): Boolean = es.talnetor.movil.BuildConfig.DEBUG

    /** Any uncaught exception of the app opens TS_CrashActivity (handleUncaughtException). */
    fun ControlarExcepcionesDesconocidas(context: Context) {
        val contexto = context.applicationContext
        // Replaces any earlier default handler. Only the application context is captured, so no
        // activity is kept alive by the handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> handleUncaughtException(thread, e, contexto) }
    }

    // ---------------------------------------------------------------- Token de saldo

    /** Keeps the new balance token: in memory, its balance, and stored for the offline login. */
    fun AlmacenarToken(tkn: String) {
        val token = TS_TokenSaldo(tkn)
        TS_GlobalAplication.ultimoTokenSaldo = token
        TS_GlobalAplication.saldoUsuario = token.saldo
        // Needs a logged-in user. Without credencialesLogin, the !! throws after memory is updated
        // but before anything is stored.
        val key = TS_GlobalAplication.credencialesLogin!!.key
        // commit writes before returning, so the token and balance are stored when this ends.
        TS_GlobalAplication.encryptedSharedPref.edit()
            .putString("tkn" + key, tkn)
            .putInt("saldo" + key, token.saldo)
            .commit()
    }

    /** Remaining time under which a token is renewed: a quarter of its lifetime. */
    fun ObtenerTiempoRefrescoToken(caducidadMilis: Long): Long = caducidadMilis / 4

    /** The token is near its end (ObtenerTiempoRefrescoToken): renew it without waiting. */
    fun TokenAutoRefrescable(token: TS_TokenSaldo): Boolean {
        // With a lifetime of 600000 ms the threshold is 150000 ms, so renewal starts with under
        // 2.5 minutes left.
        return ObtenerTiempoCaducidadRestante(token) < ObtenerTiempoRefrescoToken(token.caducidadMilis)
    }

    /** Minimum time between two manual token refreshes. */
    const val MILIS_ENTRE_REFRESCOS: Long = 30000

    fun YaPuedeRefrescar(ultimoRefresco: Long): Boolean {
        // ultimoRefresco 0 always allows a refresh. 29 s after the last one refuses; 30 s allows.
        return Calendar.getInstance().timeInMillis - ultimoRefresco >= MILIS_ENTRE_REFRESCOS
    }

    // ---------------------------------------------------------------- Cifrado NFC

    private val claveNfc = SecretKeySpec(Hex.decodeHex("5453417379636e5061794e4643763221"), "AES")
    private val ivNfc = IvParameterSpec(Hex.decodeHex("54534e4643000000000000000000000a"))

    /** Payload cipher of the NFC exchange with the validator: AES/CTR, same length as the text. */
    fun encriptav2(datos: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, claveNfc, ivNfc)
        return cipher.doFinal(datos)
    }

    /**
     * CTR decryption applies the same keystream as encryption, so it needs the same key and IV as
     * encriptav2.
     */
    fun desencriptav2(datos: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, claveNfc, ivNfc)
        return cipher.doFinal(datos)
    }

    // ---------------------------------------------------------------- Textos y fechas

    /** Hexadecimal of UTF-8 text, back to text. */
    fun decodeHex(hex: String): String {
        // Odd-length or non-hex text throws. Bytes that are not valid UTF-8 become replacement
        // characters.
        return String(Hex.decodeHex(hex), Charsets.UTF_8)
    }

    fun StringDateToMilis(fecha: String): Long {
        // parse throws on text it cannot read. The device's default time zone is used.
        return SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(fecha)!!.time
    }

    /** "yyyyMMddHHmmss…" as "dd/MM/yyyy HH:mm:ss"; other text is returned as it is. */
    fun stringDateToDateParse(fecha: String): String {
        return try {
            // take(14) ignores anything after the seconds. Shorter or unreadable text ends in the
            // catch.
            val date = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(fecha.take(14))!!
            dateToString(date)
        } catch (e: Exception) {
            fecha
        }
    }

    fun dateToString(fecha: Date): String {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe.
        return SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(fecha)
    }

    /** The date in GMT as "yyyyMMddHHmmss", as the validator takes it. */
    fun dateToStringGTM(fecha: Date): String {
        val formato = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)
        // GMT instead of the device's zone, so the result does not depend on the phone's time zone
        // setting.
        formato.timeZone = TimeZone.getTimeZone("GMT")
        return formato.format(fecha)
    }

    fun MilisAFecha(milis: Long): String {
        return dateToString(Date(milis))
    }

    /** "HH:mm:ss", or "mm:ss" under an hour. */
    fun MilisToHHMMSSorMMSS(milis: Long): String {
        // Integer division drops the milliseconds: 3725999 gives "01:02:05", and 59999 gives
        // "00:59".
        val segundos = milis / 1000
        val h = segundos / 3600
        val m = (segundos % 3600) / 60
        val s = segundos % 60
        return if (h > 0) String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }

    /** Letter of the sex that the server takes, from the text of the list R.array.TS_Sexo. */
    fun GetLetraSexo(sexo: String): String {
        // Exact match; any other text gives "O".
        return when (sexo) {
            "Masculino" -> "M"
            "Femenino" -> "F"
            "Otro" -> "X"
            else -> "O"
        }
    }

    /** Text of the list R.array.TS_Sexo for the letter that the server sends (GetLetraSexo back). */
    fun GetIndexSexo(context: Context, letra: String): String {
        // Needs at least four entries, in the order M, F, X, other.
        val sexos = context.resources.getStringArray(R.array.TS_Sexo)
        return when (letra) {
            "M" -> sexos[0]
            "F" -> sexos[1]
            "X" -> sexos[2]
            else -> sexos[3]
        }
    }

    /** The app's administrators: the advanced profile (PuedeDebugAvanzado). */
    fun EsAdmin(perfil: Int): Boolean = PuedeDebugAvanzado(perfil)

    /**
     * User names and passwords take visible ASCII characters without spaces; "%" is out, as it
     * joins both in the key of the stored data (GetHash(usuario%pass)).
     */
    fun ContieneCaracteresValidos(texto: String): Boolean {
        // '!'..'~' is ASCII 0x21 to 0x7E, so spaces, control characters and non-ASCII characters
        // fail. Empty text passes.
        return texto.all { it in '!'..'~' && it != '%' }
    }

    // ---------------------------------------------------------------- Recarga de saldo

    /** Folder of the static files of the app (monedero.json, ayuda.html). */
    fun getUrlLimpia(): String {
        return "https://pago.example/"
    }

    /** A notice with "no volver a mostrar": the check is stored as idCheck<key>. */
    fun lanzarDialogCheck(titulo: String, mensaje: String, fragmentManager: FragmentManager, idCheck: String) {
        TS_Dialog_NoVolverMostrar.newInstance(titulo, mensaje, idCheck).show(fragmentManager, idCheck)
    }

    fun dispositivoTieneNFC(activity: Activity, fragmentManager: FragmentManager): Boolean {
        // Only checks that NFC is present, not whether it is on (see checkNFC).
        return NfcAdapter.getDefaultAdapter(activity) != null
    }

    fun ObtenerNombreDispositivo(): String {
        return Build.MANUFACTURER + " " + Build.MODEL
    }

    /** Milliseconds as tenths of a second, rounded: 1250 gives 13. */
    fun milisADecimasRedondeadas(milis: Long): Long {
        // Halves round up: 1250 gives 13, 1249 gives 12, and -1250 gives -12.
        return Math.round(milis / 100.0)
    }

    fun copiarPortapapeles(texto: String, mensaje: String, context: Context) {
        val portapapeles = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces whatever the clipboard held. "TS" is the clip's label, not its content.
        portapapeles.setPrimaryClip(ClipData.newPlainText("TS", texto))
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show()
    }

    /**
     * Record of a top-up ("RFR": document of the gateway, its timings and the device) on the log
     * endpoint; the last one is kept as ultLogDB<key>, which the options show.
     */
    fun AlmacenarLogDB(login: Login, tipo: String, documento: String, datos: String, dispositivo: String,
                       context: Context, fragmentManager: FragmentManager) {
        // Stored before sending, so it is kept even when the request fails.
        TS_GlobalAplication.encryptedSharedPref.edit().putString("ultLogDB" + login.key, "$documento<br>$datos").apply()
        val json = JSONObject()
        json.put("prg", tipo)
        json.put("usr", login.usuario)
        // Fields are joined by "|" and sent as hexadecimal of the UTF-8 text, the same as
        // AlmacenarLog.
        json.put("txt", String(Hex.encodeHex("$documento|$datos|$dispositivo".toByteArray(Charsets.UTF_8))))
        // Unlike AlmacenarLog, this sends whatever enviarLog holds.
        EnviarLogVolley(context, json, {}, {})
    }
}
