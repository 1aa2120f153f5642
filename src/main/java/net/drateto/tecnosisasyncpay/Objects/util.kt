package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_Error
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

import org.json.JSONObject

//object para consultar si hay tokens pendientes de envio a nivel general de la app
public object util {

    public val url: String= "https://payments.example/api/app/cmd?pwd=PASSWORD_PLACEHOLDER"

    var conexionActiva: Boolean = true

    public fun getUrl(sharedPref: SharedPreferences): String{
        var urlTemp = url
        if(sharedPref.contains("serv2")){
            if(sharedPref.getBoolean("serv2", false)){
                urlTemp+="&s=2"//prueba
            }
        }
        // An "idsesion" entry rebuilds the URL from the base, so any "&s=2" added above is dropped
        // whenever a session is stored.
        if(sharedPref.contains("idsesion")){
            // con sesion guardada solo se añade el parametro de sesion
            urlTemp = url + "&ses=${sharedPref.getInt("idsesion", 8001)}"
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
     * Retorna verdadero si hay algún token pendiente de enviar para la clave pasada
     * Si no hay ninguno pendiente, retorna falso.
     *
     * @param  key clave (idgtf) de la cual se quiere consultar su estado tokens en cola
     */
    public fun HayTokensEnCola(sharedPref: SharedPreferences, key: String): Boolean{
        var hay: Boolean = false

        // An absent key and an empty string both count as no queued tokens.
        if(sharedPref.getString("tknlist${key}", "").toString() != ""){
            hay = true
        }

        return hay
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
        val dialog = TS_Dialog_Error()
    }

    /**
     * Obtener token siguiente dentro de la lista de tokens listos para enviar
     *
     * @param  key  clave (idgtf) de la que se obtendra su siguiente token listo para enviar
     */
    public fun ObtenerTokenEnviar(sharedPref: SharedPreferences, key: String): String{
        var tokenRetornar: String = ""
        val listaCompleta = sharedPref.getString("tknlist${key}", "").toString()

        if(listaCompleta != ""){

            //si no hay separacion "{}", carga toda la lista
            if(listaCompleta.indexOf("{}", 0, false) == -1){
                tokenRetornar = listaCompleta
            } else {
                //si no, retorna siguiente token de la lista
                tokenRetornar = listaCompleta.split("{}")[0]
            }
        }

        return tokenRetornar
    }

    /**
     * Eliminar primer token (enviado correctamente y con respuesta) de la lista de tokens listos a enviar
     *
     * @param  key  clave (idgtf) de la que se eliminara su primer token listo para enviar
     */
    public fun EliminarPrimerToken(sharedPref: SharedPreferences, key: String){
        val listaCompleta = sharedPref.getString("tknlist${key}", "").toString()

        if(listaCompleta != ""){

            var tokenRetornar: String = ""
            //si no hay separacion "{}", carga toda la lista
            if(listaCompleta.indexOf("{}", 0, false) == -1){
                // With no "{}" the whole stored string is one token, and clearing it leaves the
                // key holding an empty string.
                tokenRetornar = listaCompleta
            } else {
                //si no, retorna siguiente token de la lista
                tokenRetornar = listaCompleta.split("{}")[0] + "{}"
            }

            // replace removes every occurrence of the first entry plus its "{}", so an identical
            // token later in the list is removed too.
            var listaActualizada = listaCompleta.replace(tokenRetornar, "")
            var editor = sharedPref.edit()
            editor.putString("tknlist${key}", listaActualizada)
            // commit writes synchronously, so the next ObtenerTokenEnviar call on this key already
            // sees the shortened list.
            editor.commit()
        }

    }


    fun getPreferredLocale(context: Context): String {
        val sharedPref = context.getSharedPreferences("TS_idioma", Context.MODE_PRIVATE)
        // The "!!" relies on the "sys_def" default being returned when the key is absent.
        return sharedPref.getString("preferred_locale", "sys_def")!!
    }

    fun setPreferredLocale(localeCode: String, context: Context) {
        val sharedPref = context.getSharedPreferences("TS_idioma", Context.MODE_PRIVATE)
        sharedPref.edit().putString("preferred_locale", localeCode).apply()

    }

    fun parsearFecha(fecha: String): String{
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

    fun TokenCaducado(sharedPref: SharedPreferences, token: String, key: String): Boolean {
        val MILI_MIN: Int = 60000

        // With no stored entries both values default to 0, so a token without them reports as
        // expired.
        val caducTokenP = sharedPref.getInt(token + "|cd|${key}", 0)
        val finTokenP = sharedPref.getLong(token + "|fc|${key}", 0)

        val ahora : Long = Calendar.getInstance().getTimeInMillis()

        var tiempoDesdeCreccion = (ahora - finTokenP)

        // Lifetime is stored in minutes, e.g. 5 means 300000 ms after the stored start time.
        if(tiempoDesdeCreccion >= caducTokenP * MILI_MIN){ return true }
        else { return false }
    }

    fun tiempoCaducidad(sharedPref: SharedPreferences, token: String, key: String): Long {
        val MILI_MIN: Int = 60000

        val caducTokenP = sharedPref.getInt(token + "|cd|${key}", 0)
        val finTokenP = sharedPref.getLong(token + "|fc|${key}", 0)

        val ahora : Long = Calendar.getInstance().getTimeInMillis()


        var tiempoDesdeCreccion = (ahora - finTokenP)


        // Positive while the token is still valid, zero or negative once expired, e.g. 5 minutes
        // with 120000 ms elapsed gives 180000.
        return caducTokenP * MILI_MIN - tiempoDesdeCreccion
    }

    fun runInputStreamRequest(
        url: String?,
        context: Context
    ): JSONObject {

        // The future is both listener and error listener, so a Volley error surfaces as
        // ExecutionException from get.
        val future = RequestFuture.newFuture<JSONObject>()
        val peticion = JsonObjectRequest(url, JSONObject(), future, future)
        // A new request queue is created on every call.
        val cola = Volley.newRequestQueue(context)
        cola.add(peticion)

        try {
            // Puede bloquear cierto tiempo y se debe llamar desde un hilo secundario
            var resposta : JSONObject = future.get(30, TimeUnit.SECONDS)
            return resposta
        } catch (e: InterruptedException) {
            Log.e("Volley interrupted.", e.stackTraceToString())
            // Builds a JSONObject from stack trace text, which is not JSON, so this path can
            // itself throw JSONException.
            return JSONObject(e.stackTraceToString())
        } catch (e: ExecutionException) {
            Log.e("Volley failed.", e.stackTraceToString())
            return JSONObject(e.stackTraceToString())

        } catch (e: TimeoutException) {
            Log.e("Volley timed out.", e.stackTraceToString())
            return JSONObject(e.stackTraceToString())
        }
    }


    /**
     * reified T lets the TypeToken carry the element type so Gson restores T instead of generic
     * maps.
     */
    inline fun <reified T> SharedPreferences.addItemToList(spListKey: String, item: T) {
        val jsonItem = getString(spListKey, "")
        val previousIds: MutableList<T> = if (!jsonItem.isNullOrBlank()) {
            Gson().fromJson<List<T>>(jsonItem, object : TypeToken<MutableList<T>>() {}.type)
        } else {
            emptyList<T>()
        }.toMutableList()

        previousIds.add(item)

        val newJsonItem = Gson().toJson(previousIds)

        with(edit()) {
            putString(spListKey, newJsonItem)
            apply()
        }
    }

    inline fun <reified T> SharedPreferences.removeItemFromList(spListKey: String, item: T) {
        val jsonItem = getString(spListKey, "")
        val previousIds: MutableList<T> = if (!jsonItem.isNullOrBlank()) {
            Gson().fromJson<List<T>>(jsonItem, object : TypeToken<MutableList<T>>() {}.type)
        } else {
            emptyList<T>()
        }.toMutableList()

        // remove drops only the first element equal to item under equals.
        previousIds.remove(item)

        val newJsonItem = Gson().toJson(previousIds)

        with(edit()) {
            putString(spListKey, newJsonItem)
            apply()
        }
    }


    /**
     * Not reified, so element types are taken from the runtime objects when serialised.
     */
    fun <T> SharedPreferences.putList(spListKey: String, list: List<T>) {
        val newJsonItem = Gson().toJson(list)

        with(edit()) {
            putString(spListKey, newJsonItem)
            apply()
        }
    }

    inline fun <reified T> SharedPreferences.getList(spListKey: String): List<T> {
        val jsonItem = getString(spListKey, "")
        val list: List<T> = if (!jsonItem.isNullOrBlank()) {
            // A stored value that is not a JSON list makes Gson throw instead of returning empty.
            Gson().fromJson(jsonItem, object : TypeToken<MutableList<T>>() {}.type)
        } else {
            emptyList()
        }

        return list
    }

    public fun SaldoDecimal(saldo: Int, euro: Boolean=false): String{
        // Cents to units, e.g. 1234 gives "12.34". The decimal separator follows the default
        // locale.
        val saldoTexto = String.format("%.2f", saldo.toDouble()/100)

        if(euro){
            return saldoTexto+"\u20ac"
        } else {
            return saldoTexto
        }
    }


    public fun getColorPrimario(): Int{
        if(TS_GlobalAplication.modeloApp == "EMTUSA"){
            return R.color.TS_emtAzul
        }

        return R.color.TS_CTgreen
    }

}
