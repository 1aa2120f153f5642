/*
 * Reads the holder's data from a DNIe over NFC and sends it to the server to register a new user
 * or update the session's user. Leer turns on NFC reader mode with the typed CAN. onTagDiscovered
 * opens the secure channel on the NFC thread, LeerDatos builds a DatosEscaneados with yyyyMMdd
 * dates and JPEG images, and DibujarDatos shows it on the UI thread and stores it in datos.
 * Continuar sends a validation request, and only a successful reply leads to registration or
 * update, chosen by nuevo. Server replies return through small private function classes that
 * forward to handler methods.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.gemalto.jp2.JP2Decoder
import com.google.android.material.textfield.TextInputLayout

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard
import es.gob.torlelor.dniedroid.help.Loader

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_LoginActivity

import org.json.JSONObject

class TS_LecturaDNIeActivity : TS_BaseActivity(), NfcAdapter.ReaderCallback {

    //ATRIBUTOS GENERALES
    private lateinit var txtSinConexion: TextView
    private lateinit var tlCan: TextInputLayout
    private lateinit var btnLeer: Button
    private lateinit var btnContinuar: Button
    private lateinit var txtEstado: TextView
    private lateinit var llDatos: LinearLayout
    private lateinit var imgFoto: ImageView
    private lateinit var txtDatos: TextView

    //Adaptador NFC en modo lector, el CAN con el que se abre la tarjeta y los datos leídos de ella
    var nfcAdapter: NfcAdapter? = null
    /**
     * Read on the NFC thread by onTagDiscovered, so the Leer click sets it before enabling reader
     * mode. A later tap of the card uses whatever value was typed at the last click.
     */
    var can = ""
    /**
     * Null until a card has been read and shown. ValidarDNI returns without sending while it is
     * null, and ParametrosDNI relies on it being set by then.
     */
    var datos: DatosEscaneados? = null

    //Registro de un usuario nuevo ("nuevo" de los pasos anteriores) o actualización del de la sesión
    var nuevo = false

    // Estado conexión
    lateinit var networkStateReceiver: BroadcastReceiver


    /**
     * Registers the connectivity receiver and paints the current status at once, so the indicator
     * is right even before any broadcast arrives.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver, intent: IntentFilter) {
        registerReceiver(receiver, intent, RECEIVER_VISIBLE_TO_INSTANT_APPS)
        val status: Int = TS_Util.getConnectivityStatusString(applicationContext)
        //Visualizar el estado de la conexión
        TS_Util.DibujarEstadoConexion(txtSinConexion, status)
    }
    override fun onResume() {
        super.onResume()
        //Detección del estado de la red.
        val intentFilter: IntentFilter =
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, so network updates reach the
        // indicator only while the screen is in the foreground.
        RegistrarReceiver(networkStateReceiver, intentFilter)
    }
    override fun onDestroy() {
        super.onDestroy()
        try {
            // onPause has normally unregistered the receiver already, and unregistering it a
            // second time throws IllegalArgumentException, which the empty catch absorbs.
            unregisterReceiver(networkStateReceiver);
        } catch (e: Exception) {

        }
    }
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (e: Exception) {

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be set before setContentView inflates the layout, or the views keep the
        // default theme.
        if(TS_GlobalAplication.modeloApp=="EMTUSA"){
            setTheme(R.style.TSTheme_EmtusaAsyncPay);
        }
        setContentView(R.layout.ts_lectura_dnie_activity)
        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen),
            findViewById<View>(R.id.main))
        title=getString(R.string.TS_LecturaDNIE)
        InicializarVariables()
    }

    fun InicializarVariables(){
        // True when coming from the registration steps. It selects the validation pair and, after
        // validation, registration versus update.
        nuevo = intent.getBooleanExtra("nuevo", false)
        txtSinConexion = findViewById(R.id.TS_txtLecturaSinConexion)
        tlCan = findViewById(R.id.TS_tlLecturaCAN)
        btnLeer = findViewById(R.id.TS_btnLecturaLeer)
        btnContinuar = findViewById(R.id.TS_btnLecturaContinuar)
        txtEstado = findViewById(R.id.TS_txtLecturaEstado)
        llDatos = findViewById(R.id.TS_llLecturaDatos)
        imgFoto = findViewById(R.id.TS_imgLecturaFoto)
        txtDatos = findViewById(R.id.TS_txtLecturaDatos)

        // Repaints the offline indicator on each connectivity broadcast. It only exists after this
        // method runs, so onCreate must call it before onResume registers the receiver.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                TS_Util.DibujarEstadoConexion(txtSinConexion, TS_Util.getConnectivityStatusString(context))
            }
        }

        //Con el CAN escrito y NFC disponible, activa el modo lector y pide que se acerque el DNIe
        btnLeer.setOnClickListener {
            // Trimmed so that a CAN typed with spaces around it still works. A blank value stops
            // here with an error on the field, and NFC is never enabled.
            can = tlCan.editText!!.text.toString().trim()
            if (can == "") {
                tlCan.error = "Introduzca número CAN para continuar"
            } else if (TS_Util.checkNFC(this, supportFragmentManager)) {
                tlCan.error = null
                llDatos.visibility = View.GONE
                txtEstado.text = "Aproxime el DNI al dispositivo"
                val options = Bundle()
                // The delay, in milliseconds, that the platform uses between checks that the tag
                // is still present.
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000)
                nfcAdapter = NfcAdapter.getDefaultAdapter(this)
                // Polls only NFC-A and NFC-B and skips the NDEF check, so the card goes straight
                // to onTagDiscovered. Reader mode stays on until DibujarDatos turns it off.
                nfcAdapter!!.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options)
            }
        }
        btnContinuar.setOnClickListener { ValidarDNI() }
    }

    //Se ejecuta en el hilo del NFC al acercar el DNIe: abre el canal seguro con el CAN y lee los datos
    override fun onTagDiscovered(tag: Tag?) {
        runOnUiThread { txtEstado.text = "Leyendo el DNIe, no lo retire..." }
        val leidos: DatosEscaneados
        try {
            // Any exception while opening the card with the CAN is replaced by one fixed message.
            // Failures later in LeerDatos, such as a date that does not parse, keep their own
            // message.
            val mrtd = try {
                Loader.init(can, tag).mrtdCardInfo
            } catch (e: Exception) {
                throw Exception("Error al establecer canal seguro.")
            }
            leidos = LeerDatos(mrtd)
        } catch (e: Exception) {
            // Reader mode is left enabled after an error, so presenting the card again retries the
            // read with the same CAN.
            runOnUiThread { txtEstado.text = e.message ?: "Error al leer el DNIe" }
            return
        }
        runOnUiThread { DibujarDatos(leidos) }
    }

    //Los datos del titular: G1 (documento y fechas), G13 (nombre y domicilio), G2 y G7 (foto y firma)
    fun LeerDatos(mrtd: MrtdCard): DatosEscaneados {
        val g1 = mrtd.dataGroup1
        val g13 = mrtd.dataGroup13
        val leidos = DatosEscaneados()
        leidos.tipo = g1.docType
        // As in the test reading, a passport is identified by its document number and any other
        // document by the optional data of G1, which holds the DNI number.
        leidos.numDocumento = if (g1.docType == "P") g1.docNumber else g1.optData
        leidos.numSoporte = g1.docNumber
        leidos.nombre = g13.name
        // The two surnames joined by one space. An empty second surname leaves a trailing space.
        leidos.apellidos = g13.surName1 + " " + g13.surName2
        leidos.sexo = g1.sex
        leidos.poblacion = g13.actualPopulation
        leidos.provincia = g13.actualProvince
        leidos.fechaNacimiento = FechaCompleta(g1.dateOfBirth, true)
        leidos.nacionalidad = g1.nationality
        leidos.fechaExpiracion = FechaCompleta(g1.dateOfExpiry, false)
        leidos.emisor = g1.issuer
        // Photo and signature arrive as JPEG 2000 and are converted here, so a decoding failure
        // ends the read through the catch in onTagDiscovered.
        leidos.foto = ImagenJPEG(mrtd.dataGroup2.imageBytes)
        leidos.firma = ImagenJPEG(mrtd.dataGroup7.imageBytes)
        return leidos
    }

    /**
     * yyMMdd of G1 to the server's yyyyMMdd. A birth date takes the century that leaves it in the
     * last 100 years; an expiry date the default window around today.
     */
    private fun FechaCompleta(fecha: String, nacimiento: Boolean): String {
        val entrada = SimpleDateFormat("yyMMdd", Locale.ENGLISH)
        // For a birth date, two-digit years are mapped into the hundred years ending now, so
        // 850312 becomes 19850312 and 100101 becomes 20100101. An expiry date keeps
        // SimpleDateFormat's default window of 80 years back to 20 ahead, so 300115 becomes
        // 20300115.
        if (nacimiento) entrada.set2DigitYearStart(Calendar.getInstance().apply { add(Calendar.YEAR, -100) }.time)
        // parse throws ParseException on a malformed date, which aborts the whole read in
        // onTagDiscovered.
        return SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(entrada.parse(fecha)!!)
    }

    //La imagen JPEG 2000 del DNIe en JPEG, que el perfil muestra con BitmapFactory
    private fun ImagenJPEG(jp2: ByteArray): ByteArray {
        val salida = ByteArrayOutputStream()
        // Decodes the JPEG 2000 bytes to a Bitmap and re-encodes them as JPEG at quality 90 into
        // the in-memory stream.
        JP2Decoder(jp2).decode().compress(Bitmap.CompressFormat.JPEG, 90, salida)
        return salida.toByteArray()
    }

    fun DibujarDatos(leidos: DatosEscaneados) {
        // Turns reader mode off once a read succeeds, so a card left on the device is not read
        // again.
        nfcAdapter?.disableReaderMode(this)
        // Storing the data here is what lets Continuar proceed, since ValidarDNI returns early
        // while datos is null.
        datos = leidos
        txtEstado.text = "Compruebe sus datos y pulse Continuar"
        imgFoto.setImageBitmap(BitmapFactory.decodeByteArray(leidos.foto, 0, leidos.foto!!.size))
        txtDatos.text = "${getString(R.string.TS_Nombre)}: ${leidos.nombre}\n" +
                "${getString(R.string.TS_Apellidos)}: ${leidos.apellidos}\n" +
                "${getString(R.string.TS_DNI)}: ${leidos.numDocumento}\n" +
                "${getString(R.string.TS_FechaNacimiento)}: ${Fecha(leidos.fechaNacimiento)}\n" +
                "${getString(R.string.TS_Caducidad)}: ${Fecha(leidos.fechaExpiracion)}\n" +
                "${getString(R.string.TS_Domicilio)}: ${leidos.poblacion} (${leidos.provincia})"
        llDatos.visibility = View.VISIBLE
    }

    //yyyyMMdd a dd/MM/yyyy
    private fun Fecha(fecha: String): String {
        // Takes an eight-character yyyyMMdd string. For example, 19850312 becomes 12/03/1985.
        return fecha.substring(6, 8) + "/" + fecha.substring(4, 6) + "/" + fecha.substring(0, 4)
    }

    /**
     * The server checks the data read before they are used. Registration has no session yet (pair
     * A); the update of the session's user goes with it (pair B).
     */
    fun ValidarDNI() {
        val leidos = datos ?: return
        val obj = JSONObject()
        obj.put("cla", "dni")
        obj.put("ins", "val")
        obj.put("docid", leidos.numDocumento)
        obj.put("numsop", leidos.numSoporte)
        obj.put("fnac", leidos.fechaNacimiento)
        obj.put("fval", leidos.fechaExpiracion)
        if (nuevo) {
            // The registration request passes an extra false that the update request leaves to the
            // default of realizarPeticionVolley.
            TS_Util.realizarPeticionVolley(this, obj, ValidacionObtenidaA(this), ValidacionFallidaA(this), false)
        } else {
            TS_Util.realizarPeticionVolley(this, obj, ValidacionObtenidaB(this), ValidacionFallidaB(this))
        }
    }

    //Los datos del DNIe como los guarda el servidor; la fuente "DNI" deja el usuario verificado
    private fun ParametrosDNI(): JSONObject {
        // Only reached after a successful validation, which in turn needed datos, so the non-null
        // assertion holds on that path.
        val leidos = datos!!
        val parametros = JSONObject()
        parametros.put("nom", leidos.nombre)
        parametros.put("ape", leidos.apellidos)
        parametros.put("sexo", leidos.sexo)
        parametros.put("fnac", leidos.fechaNacimiento)
        parametros.put("docid", leidos.numDocumento)
        parametros.put("numsop", leidos.numSoporte)
        parametros.put("mun", leidos.poblacion)
        parametros.put("prov", leidos.provincia)
        parametros.put("nacionalidad", leidos.nacionalidad)
        parametros.put("emi", leidos.emisor)
        parametros.put("fval", leidos.fechaExpiracion)
        // Photo and signature go as Base64 without line breaks, so each is a single JSON string.
        parametros.put("foto", Base64.encodeToString(leidos.foto, Base64.NO_WRAP))
        parametros.put("firmadni", Base64.encodeToString(leidos.firma, Base64.NO_WRAP))
        parametros.put("fuente", "DNI")
        return parametros
    }

    //Alta con los datos de los pasos anteriores del registro, como la de los datos personales
    fun RegistrarUsuario() {
        val bundle = intent.extras!!
        val parametros = ParametrosDNI()
        parametros.put("creatit", 1)
        parametros.put("eula", false)
        parametros.put("usu", bundle.getString("Usuario"))
        parametros.put("clv", bundle.getString("Pass"))
        parametros.put("tel", bundle.getString("telefono"))
        parametros.put("email", bundle.getString("email"))
        // A linked account is created with the usu/cre command under the parent's user, key and
        // session. Otherwise a standalone account is created with cta/cre and session 0.
        if (bundle.getBoolean("CuentaVinculada", false)) {
            parametros.put("cla", "usu")
            parametros.put("ins", "cre")
            parametros.put("usuadm", bundle.getString("PadreUsu"))
            parametros.put("clvadm", bundle.getString("PadreClave"))
            parametros.put("ses", bundle.getInt("PadreSes", 0))
        } else {
            parametros.put("ses", 0)
            parametros.put("cla", "cta")
            parametros.put("ins", "cre")
        }
        TS_Util.realizarPeticionVolley(this, parametros, RegistroObtenido(this), RegistroFallido(this), false)
    }

    fun ActualizarUsuario() {
        val parametros = ParametrosDNI()
        parametros.put("cla", "usu")
        parametros.put("ins", "act")
        // The update adds only the command to the common DNIe parameters. Replies go to
        // VolleyActualizarUsuarioObtenido.
        TS_Util.realizarPeticionVolley(this, parametros, ActualizacionObtenida(this), ActualizacionFallida(this))
    }

    //Respuestas del servidor a las que remiten los envoltorios de abajo
    fun VolleyRegistrarUsuarioObtenido(response: String){
        val obj= JSONObject(response)
        if (!TS_Util.EsRespuestaOk(obj)) {
            var msj= obj.optString("descerr")
            val cposError= obj.optString("cpoerr","")
            // descerr is the message and cpoerr names the field. For descerr "Formato incorrecto"
            // and cpoerr "email", the dialog shows "Formato incorrecto Campo:email".
            if (cposError!="") msj+=" Campo:"+cposError
            TS_Util.ProcesarError(msj,null,supportFragmentManager, "DialogErrorLogin")
            return
        }
        val usuario="${intent.getStringExtra("Usuario")}"
        val clave="${intent.getStringExtra("Pass")}"
        // commit writes synchronously, so the credentials are saved before the login screen is
        // launched.
        TS_GlobalAplication.encryptedSharedPref.edit().putString("usuario", usuario).putString("pass", clave).commit()
        val intentLogin = Intent(applicationContext, TS_LoginActivity::class.java)
        intentLogin.putExtra("usuario", usuario)
        intentLogin.putExtra("pass", clave)
        intentLogin.putExtra("registrado", true)
        // Clearing the task removes the registration screens from the back stack, so going back
        // from login cannot return to them.
        intentLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intentLogin)
    }

    fun VolleyRegistrarUsuarioFallido(ex: Exception){
        TS_Util.ProcesarError("No se pudieron enviar los datos del DNIe. Error:"+ex.message,null,supportFragmentManager, "DialogErrorLogin")
    }

    fun VolleyActualizarUsuarioObtenido(response: String){
        val obj= JSONObject(response)
        if (TS_Util.EsRespuestaOk(obj)) {
            Toast.makeText(applicationContext,"Datos Modificados Correctamente",Toast.LENGTH_LONG).show()
            // finish returns to the previous screen only after the server confirms the update.
            finish()
        } else {
            TS_Util.ProcesarError(TS_Util.ControlarDescerr(obj,"No se pudieron actualizar los datos"),null,supportFragmentManager, "DialogErrorLogin")
        }
    }

    fun ValidacionDNIObtenido(response: String){
        val obj= JSONObject(response)
        // Validation is the gate: only an OK reply moves on, to RegistrarUsuario when nuevo is set
        // and to ActualizarUsuario otherwise.
        if (!TS_Util.EsRespuestaOk(obj)) {
            TS_Util.ProcesarError(TS_Util.ControlarDescerr(obj,"Los datos del DNIe no son válidos"),null,supportFragmentManager, "DialogErrorLogin")
        } else if (nuevo) {
            RegistrarUsuario()
        } else {
            ActualizarUsuario()
        }
    }

    fun ValidacionDNIFallido(ex: Exception){
        TS_Util.ProcesarError("No se pudieron validar los datos del DNIe. Error:"+ex.message,null,supportFragmentManager, "DialogErrorLogin")
    }

    private object BackPressedAction : (() -> Unit)  {
        override fun invoke() {
        }
    }
    /**
     * Each wrapper keeps a reference to the activity and forwards one reply type to one of its
     * methods. They are passed to realizarPeticionVolley as the success or error function.
     */
    private class RegistroObtenido(private val receiver: TS_LecturaDNIeActivity) : (String) -> Unit {
        override fun invoke(data: String) {
            receiver.VolleyRegistrarUsuarioObtenido(data);
        }
    }
    private class RegistroFallido(private val receiver: TS_LecturaDNIeActivity) : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.VolleyRegistrarUsuarioFallido(error);
        }
    }
    private class ActualizacionObtenida(private val receiver: TS_LecturaDNIeActivity) :
        (String) -> Unit {
        override fun invoke(data: String) {
            receiver.VolleyActualizarUsuarioObtenido(data);
        }
    }
    private class ActualizacionFallida(private val receiver: TS_LecturaDNIeActivity) :
        (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.VolleyRegistrarUsuarioFallido(error);
        }
    }
    /**
     * Pairs A and B forward to the same handlers and differ only in which request in ValidarDNI
     * uses them.
     */
    private class ValidacionObtenidaA(private val receiver: TS_LecturaDNIeActivity) : (String) -> Unit {
        override fun invoke(data: String) {
            receiver.ValidacionDNIObtenido(data);
        }
    }
    private class ValidacionFallidaA(private val receiver: TS_LecturaDNIeActivity) : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.ValidacionDNIFallido(error);
        }
    }
    private class ValidacionObtenidaB(private val receiver: TS_LecturaDNIeActivity) : (String) -> Unit {
        override fun invoke(data: String) {
            receiver.ValidacionDNIObtenido(data);
        }
    }
    private class ValidacionFallidaB(private val receiver: TS_LecturaDNIeActivity) : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            receiver.ValidacionDNIFallido(error);
        }
    }
}
