/*
 * Shows the user's notification list. It starts from the copy stored in encrypted preferences
 * under "arrNot" plus the login key, then pulls newer messages from the server in batches of 20,
 * and afterwards asks which ones are still pending so it can set their read flag. When downloading
 * ends, the list is saved, reversed for display and handed to a new adapter, and the progress
 * footer switches to its end text. Tapping a row fetches the full message, shows it in a dialog
 * and reports it as read. A connectivity receiver redraws the offline banner and restarts the
 * download when the connection returns after a failed request.
 */
package net.drateto.tecnosisasyncpay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_Notificacion
import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.NotificacionesAdapter
import net.drateto.tecnosisasyncpay.Objects.TS_Notificacion
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TS_Notificaciones : AppCompatActivity() {
    /**
     * Id of the row last tapped. The read confirmation looks the entry up by this value, so it is
     * set before the "lee" request is sent.
     */
    var idSeleccionado: Int = 0
    private lateinit var notificacionesAdapter: NotificacionesAdapter
    /**
     * The idactu to highlight once the download ends, read from the "repintar" extra. 0, the
     * default when the extra is missing, highlights nothing.
     */
    var idRepintar: Int = 0
    private lateinit var txtSinConexion: TextView
    var networkStateReceiver: BroadcastReceiver? = null
    /**
     * Set by failed requests. The connectivity receiver retries a download only while this is
     * true, and clears it before doing so.
     */
    private var cargaFallida: Boolean = false
    /**
     * Keeps onResume from registering the receiver twice. It is already true after onCreate and
     * only becomes false when onPause unregisters the receiver.
     */
    private var receiverRegistrado: Boolean = false
    /**
     * True while listaNotificaciones is in display order, which is the reverse of the stored
     * order. A retry uses it to restore the stored order before merging new batches.
     */
    private var listaInvertida: Boolean = false
    private lateinit var btnNoLeidos: FloatingActionButton
    private lateinit var btnLeidos: FloatingActionButton
    private lateinit var btnLimpiarCache: Button

    // Variables lista de notificaciones
    private var ultimoId = 0
    private var listaNotificaciones: MutableList<TS_Notificacion> = mutableListOf() //Lista Completa de Notificaciones en memoria.
    private var descarga = true
    lateinit var lvNotificaciones: ListView

    /**
     * Registers the receiver as not exported, so other apps cannot send to it. It then marks the
     * receiver as registered and draws the current connection state at once, instead of waiting
     * for the first broadcast.
     */
    fun RegistrarReceiver(receiver: BroadcastReceiver?, filter: IntentFilter){
        registerReceiver(
            receiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED
        )
        receiverRegistrado = true


        var estadoConexion =
            TS_Util.getConnectivityStatusString(applicationContext)
        TS_Util.DibujarEstadoConexion(txtSinConexion, estadoConexion)

    }

    /**
     * onPause may already have unregistered the receiver. Unregistering it again throws, and that
     * exception is swallowed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(networkStateReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // The receiver is registered again in onResume once the activity comes back.
            unregisterReceiver(networkStateReceiver)
            receiverRegistrado = false
        } catch (e: Exception) {
        }
    }

    /**
     * Order matters here. The views, the footer and the receiver are set up first. The cached list
     * is then merged without replacement to seed ultimoId, and only after that is the server asked
     * for idactu values above it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_notificaciones)

        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen), findViewById(R.id.TS_CLNotificaciones))

        title = "Notificaciones"
        // Reset so the seed below comes only from the stored list.
        ultimoId = 0
        TS_Util.AgregarTxtViewErrorServidor(applicationContext, findViewById(R.id.TS_CLNotificaciones))

        if (TS_GlobalAplication.servidorSinResponder)
            TS_Util.MostrarErrorServidor() // Muestra mensaje de error
        InicializarVariables() //Asignacion de varibles y listeners


        //Obtener lista de notificacion del almacenamiento local
        var ListaNotificacionesTemp: List<TS_Notificacion> =
            TS_Util.getList(TS_GlobalAplication.encryShPrefNotificaciones,"arrNot"+TS_GlobalAplication.credencialesLogin!!.key)
        // An empty cache leaves ultimoId at 0, so the first request asks for messages from the
        // start.
        if (ListaNotificacionesTemp.isNotEmpty()) {
            AgregarListaNotificaciones(ListaNotificacionesTemp as MutableList<TS_Notificacion>, false)
        }

        //Obtener notificacion seleccionada para repintar de color.
        val extras = intent.extras
        if (extras != null) {
            idRepintar = extras.getInt("repintar")
        }

        //Obtener Notificaciones de Servidor


        ObtenerNotificaciones()



    }

    /**
     * Only forwards to the superclass, so results returned from other screens change nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    /// Gestión Listas notificacion
    //---------------------------------
    //---------------------------------
    fun ObtenerNotificaciones() {
        // Asks for up to 20 messages newer than ultimoId. Each successful batch raises ultimoId,
        // so repeated calls page forward.
        var jPeticion = JSONObject()

        jPeticion.put("cla","msj")
        jPeticion.put("ins","nuevos")
        jPeticion.put("ultidactu", ultimoId)
        jPeticion.put("nummsj", 20)

        TS_Util.realizarPeticionVolley(
            applicationContext,
            jPeticion,
            this::RespuestaNotificacionesObtenida,
            this::RespuestaNotificacionesFallida
        )
    }

    /**
     * Parses each element of "msj" with Gson and merges the batch, replacing entries that share an
     * id. A full batch of 20 asks for more, and a shorter one moves on to the pending check.
     * Example: 45 new messages arrive as 20, 20 and 5, so three requests are made before
     * ObtenerPendientes.
     */
    fun RespuestaNotificacionesObtenida(response: String){

        var respuesta = JSONObject(response.toString())

        var respuestaOk = TS_Util.EsRespuestaOk(respuesta)

        if(respuestaOk){
            val arrMensajes = respuesta.getJSONArray("msj")

            if (arrMensajes.length() > 0){
                var TempArrayNotificaciones = mutableListOf<TS_Notificacion>()
                for ( i in 0..arrMensajes.length()-1){

                    val mensaje = Gson().fromJson(
                        arrMensajes.getString(i),
                        TS_Notificacion::class.java
                    )
                    TempArrayNotificaciones.add(mensaje)
                }
                AgregarListaNotificaciones(TempArrayNotificaciones, true)
                if (TempArrayNotificaciones.size == 20){
                    ObtenerNotificaciones()
                }else ObtenerPendientes()
            }else{
                //aqui solo entra cuando las nuevas notificaciones recibidas son multiplo de 20
                ObtenerPendientes()
            }
        }else{
            // A rejected answer ends the download with whatever is already in memory, and the
            // error code goes to the session check.
            val causaFallo = respuesta.getString("coderr")
            TS_Util.ComprobarReinicioSesion(causaFallo, applicationContext, supportFragmentManager, this, null)
            FinalizarDescargaNotificaciones()
            descarga = false
        }

    }

    fun RespuestaNotificacionesFallida(ex: Exception){
        // The flag arms the retry on reconnection. The list held in memory is shown meanwhile.
        cargaFallida = true
        FinalizarDescargaNotificaciones()
    }

    /**
     * Asks for the idactu values that are still unread, from 0 and with the count limit sent as
     * given. The answer sets the read flag of every loaded entry.
     */
    @Throws(JSONException::class)
    fun ObtenerPendientes(){
        var jPeticion = JSONObject()

        jPeticion.put("cla", "msj")
        jPeticion.put("ins", "pend")
        jPeticion.put("ultidactu", 0)
        jPeticion.put("nummsj", 99999999)

        TS_Util.realizarPeticionVolley(
            applicationContext,
            jPeticion,
            this::RespuestaNotificacionesPendientesObtenida,
            this::RespuestaNotificacionesPendientesFallida
        )
    }

    /**
     * With a non-empty "idactu" array, entries whose idactu appears in it become unread (0) and
     * all others become read (1). An empty array marks every entry read. Example: pending [12, 15]
     * and entries with idactu 12, 13 and 15 give 0, 1 and 0. The download is finished whether the
     * answer was accepted or not.
     */
    fun RespuestaNotificacionesPendientesObtenida(response: String){
        var respuestaObject = JSONObject(response.toString())
        var respuestaOk = TS_Util.EsRespuestaOk(respuestaObject)

        if(respuestaOk){
            val arrIdPendientes = respuestaObject.getJSONArray("idactu")

            var size = arrIdPendientes.length()

            if (size > 0){

                for (index in 0 until listaNotificaciones.size){
                    var notificacion = listaNotificaciones[index]

                    if (hasValue(arrIdPendientes, notificacion.idactu))
                        notificacion.leido = 0
                    else
                        notificacion.leido = 1

                    listaNotificaciones[index] = notificacion
                }
            }else{
                for (index in 0 until listaNotificaciones.size){
                    var notificacion = listaNotificaciones[index]

                    notificacion.leido = 1

                    listaNotificaciones[index] = notificacion
                }

                val causaFallo = respuestaObject.getString("coderr")
                TS_Util.ComprobarReinicioSesion(causaFallo, applicationContext, supportFragmentManager,this, null)
            }
        }
        FinalizarDescargaNotificaciones()
    }

    /**
     * Only arms the retry. The download is not finished here.
     */
    fun RespuestaNotificacionesPendientesFallida(ex: Exception){
        cargaFallida = true
    }

    /**
     * Saves the list in stored order first, then reverses it, so entries appended last are shown
     * first. It must run after setListViewFooter, because it hides the progress bar and shows the
     * end text of the footer.
     */
    fun FinalizarDescargaNotificaciones(){
        TS_Util.putList(TS_GlobalAplication.encryShPrefNotificaciones,"arrNot"+TS_GlobalAplication.credencialesLogin!!.key, listaNotificaciones)

        if(listaNotificaciones.isNotEmpty()) {
            listaNotificaciones = listaNotificaciones.reversed() as MutableList<TS_Notificacion>
            listaInvertida = true
            // Gives the entry whose idactu matches the one from the launching intent the highlight
            // background.
            if (idRepintar != 0)
                for (notificacion in listaNotificaciones) {
                    if (notificacion.idactu == idRepintar)
                        notificacion.colorFondo = "#F1ECEC"
                }
        }


        // Turns the list back into a MutableList, so the read updates and background changes below
        // can edit it in place.
        listaNotificaciones = listaNotificaciones.toMutableList()

        // A new adapter is built each time a download finishes.
        notificacionesAdapter = NotificacionesAdapter(applicationContext, listaNotificaciones) //Crea objeto adapter
        lvNotificaciones.setAdapter(notificacionesAdapter) //Establece adaptador a la Lista

        notificacionesAdapter.notifyDataSetChanged()

        progressBar.visibility = View.GONE
        txtProgresoFin.visibility = View.VISIBLE
    }

    /**
     * With reemplazar set, every existing entry that shares an id with the new batch is dropped
     * before the batch is appended, so an updated message moves to the end. ultimoId then becomes
     * the largest idactu seen and never goes lower. Example: entries with idactu 5 and 7 plus a
     * batch with 9 and 8 give ultimoId 9.
     */
    fun AgregarListaNotificaciones(arrNotis: MutableList<TS_Notificacion>, reemplazar:Boolean) {
        if (reemplazar)
            for (i in 0..arrNotis.size-1) {
                listaNotificaciones.removeAll { it.id == arrNotis[i].id }
            }

        listaNotificaciones.addAll(arrNotis)

        for (notificacion in listaNotificaciones) {
            if (notificacion.idactu > ultimoId)
                ultimoId = notificacion.idactu
        }
    }

    /**
     * Replaces the matching entry with the full message from the server and saves the list in
     * stored order. It then opens the message in a dialog and reports it as read by idactu. The
     * list is enabled again one second later, whether the answer was accepted or not.
     */
    fun RespuestaNotificacionLeerObtenida (response: String){
        var _respuesta = JSONObject(response.toString())

        var respuestaOk = TS_Util.EsRespuestaOk(_respuesta)

        if(respuestaOk) {
            var arrMensajes = _respuesta.getJSONObject("msj")
            val listaNoti = mutableListOf<TS_Notificacion>()

            var mensaje = Gson().fromJson(
                _respuesta.getString("msj"),
                TS_Notificacion::class.java
            )

            for (i in 0..listaNotificaciones.size-1) {

                if (listaNotificaciones.get(i).id == mensaje.id ){
                    listaNotificaciones[i] = mensaje
                }
            }

            TS_Util.putList(TS_GlobalAplication.encryShPrefNotificaciones,"arrNot"+TS_GlobalAplication.credencialesLogin!!.key, listaNotificaciones.reversed())

            // caducado must be present in the server message. A null value throws before the
            // dialog opens and before the read report is sent.
            val dialNoti = TS_Dialog_Notificacion.newInstance(mensaje.tit,mensaje.txt, mensaje.idactu,mensaje.caducado!!)
            dialNoti.show(supportFragmentManager, "DialNotificacion")

            var jPeticion = JSONObject()

            jPeticion.put("cla","msj")
            jPeticion.put("ins","leido")
            jPeticion.put("idactu", mensaje.idactu)

            TS_Util.realizarPeticionVolley(
                applicationContext,
                jPeticion,
                this::RespuestaNotificacionLeidaObtenida,
                this::RespuestaNotificacionLeidaFallida
            )

        } else{
            TS_Util.lanzarDialog("Error","Ha ocurrido un error, Reintentelo de nuevo más tarde", supportFragmentManager,"DialNotificacion")

            val causaFallo = _respuesta.getString("coderr")

            TS_Util.ComprobarReinicioSesion(causaFallo, applicationContext, supportFragmentManager, this, null)
        }


        Handler().postDelayed(Runnable {
            lvNotificaciones.setEnabled(true)
        }, 1000)
    }

    /**
     * Also arms the reconnection retry, so a failed read restarts the list download once the
     * connection returns.
     */
    fun RespuestaNotificacionLeerFallida (ex: Exception){
        cargaFallida =true

        TS_Util.lanzarDialog("Error","Ha ocurrido un error, Reintentelo de nuevo más tarde", supportFragmentManager,"DialNotificacion")

        Handler().postDelayed(Runnable {
            lvNotificaciones.setEnabled(true)
        }, 1000)
    }

    /**
     * Looks the tapped entry up by idSeleccionado. That entry must still be in the list, otherwise
     * first throws.
     */
    fun RespuestaNotificacionLeidaObtenida (response: String){
        var _respuesta = JSONObject(response.toString())
        var respuestaOk = TS_Util.EsRespuestaOk(_respuesta)

        if(respuestaOk){
            val notificacion = listaNotificaciones.first  {it.id == idSeleccionado}
            // The unread counter goes down once, when the server confirms a message that was unread.
            if (notificacion.leido == 0) TS_GlobalAplication.numNotificaciones -= 1
            notificacion.leido = 1
            TS_Util.putList(TS_GlobalAplication.encryShPrefNotificaciones,"arrNot"+TS_GlobalAplication.credencialesLogin!!.key, listaNotificaciones.reversed())
            notificacionesAdapter.notifyDataSetChanged()

        } else{
            val causaFallo = _respuesta.getString("coderr")

            TS_Util.ComprobarReinicioSesion(causaFallo, applicationContext, supportFragmentManager, this, null)
        }
    }

    fun RespuestaNotificacionLeidaFallida(ex: Exception){
        cargaFallida = true
    }

    //---------------------------------
    //---------------------------------

    fun InicializarVariables(){
        // Binds the views, the row click handler, the progress footer, the debug buttons and the
        // connectivity receiver.
        lvNotificaciones= findViewById<ListView>(R.id.TS_lvNotificaciones)
        txtSinConexion = findViewById(R.id.TS_txtNotificacionSinConexion)
        btnLeidos = findViewById(R.id.TS_btnNotificacionesVistas)
        btnNoLeidos = findViewById(R.id.TS_btnNotificacionesNoVistas)
        btnLimpiarCache = findViewById(R.id.TS_btnNotificacionesLimpiar)


            // With a footer added, ListView reports id -1 for the footer row, so the check below
            // ignores taps on it.
            lvNotificaciones.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            if(id> -1) {
                // The list stays disabled until a dialog or error has been shown, then is
                // re-enabled one second later, so a second tap cannot start another request
                // meanwhile.
                lvNotificaciones.setEnabled(false)
                LimpiaFondos()
                // position indexes the reversed display list, which is the same order the adapter
                // was built with. The size check skips positions past its end.
                if(listaNotificaciones.size != 0 && listaNotificaciones.size > position) {

                    var notificacion: TS_Notificacion = listaNotificaciones[position]
                    notificacion.colorFondo = "#F1ECEC"
                    notificacionesAdapter.notifyDataSetChanged()
                    // Offline, the stored text is shown directly, and a null text gets the offline
                    // notice instead. An empty text falls through to the server request even when
                    // offline.
                    if (!TS_Util.EstaConexionActiva() && notificacion.txt != "") {
                        if (notificacion.txt != null) {
                            var tit = TS_Util.decodeHex(notificacion.tit)
                            var txt = TS_Util.decodeHex(notificacion.txt)

                            TS_Util.lanzarDialog(tit, txt, supportFragmentManager, "DialNotificacion")

                        } else {
                            TS_Util.lanzarDialog("Sin conexión", "Conectese a internet para obtener este mensaje", supportFragmentManager, "DialNotificacion")
                        }

                        Handler().postDelayed(Runnable {
                            lvNotificaciones.setEnabled(true)
                        }, 1000)

                        return@OnItemClickListener
                    }

                    idSeleccionado = notificacion.id

                    var jPeticion = JSONObject()

                    jPeticion.put("cla", "msj")
                    jPeticion.put("ins", "lee")
                    jPeticion.put("id", notificacion.id)

                    TS_Util.realizarPeticionVolley(
                        applicationContext,
                        jPeticion,
                        this::RespuestaNotificacionLeerObtenida,
                        this::RespuestaNotificacionLeerFallida
                    )
                }
            }
        })


        // Called here so that progressBar and txtProgresoFin are set before
        // FinalizarDescargaNotificaciones can use them.
        setListViewFooter()


        // Usuario en debug: muestra botones extra para marcar todas las notificaciones y limpiar la caché local
        if (TS_Util.UsuarioEnDebug()){

            btnLeidos.visibility = View.VISIBLE
            btnNoLeidos.visibility = View.VISIBLE
            btnLimpiarCache.visibility = View.VISIBLE

            // Each bulk button disables both buttons until the server answers or the request
            // fails. The toast appears as soon as the request is sent, not when the change is
            // confirmed.
            btnNoLeidos.setOnClickListener(){
                btnLeidos.isEnabled = false
                btnNoLeidos.isEnabled = false

                var jPeticion = JSONObject()

                jPeticion.put("cla", "msj")
                jPeticion.put("ins", "noleido")
                // On an accepted answer, the same state is applied to every local entry.
                jPeticion.put("idactu", 0)

                TS_Util.realizarPeticionVolley(
                    applicationContext,
                    jPeticion,
                    this::RespuestaTodasNoLeidasObtenida,
                    this::RespuestaFallida
                )
                Toast.makeText(applicationContext,"Marcados todos como NO leidos",Toast.LENGTH_SHORT).show()
            }

            btnLeidos.setOnClickListener(){
                btnLeidos.isEnabled = false
                btnNoLeidos.isEnabled = false
                var jPeticion = JSONObject()

                jPeticion.put("cla", "msj")
                jPeticion.put("ins", "leido")
                jPeticion.put("idactu", 0)

                TS_Util.realizarPeticionVolley(
                    applicationContext,
                    jPeticion,
                    this::RespuestaTodasLeidasObtenida,
                    this::RespuestaFallida
                )
                Toast.makeText(applicationContext,"Marcados todos como leidos",Toast.LENGTH_SHORT).show()
            }

            btnLimpiarCache.setOnClickListener(){

                // commit writes the removal synchronously, before the screen is closed.
                TS_GlobalAplication.encryShPrefNotificaciones.edit().remove("arrNot" + TS_GlobalAplication.credencialesLogin!!.key).commit()
                ultimoId = 0
                finish()
                Toast.makeText(applicationContext,"Se han eliminado los datos de notificaciones almacenados localmente.",Toast.LENGTH_LONG).show()
            }

        }

        // Reacts only to CONNECTIVITY_ACTION. A status of 0 counts as no connection, so a retry
        // starts only for a non-zero status.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val conn: Int = TS_Util.getConnectivityStatusString(context)
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent!!.action
                ) {

                    TS_Util.DibujarEstadoConexion(txtSinConexion, conn)

                    // Reintenta la descarga al recuperar la conexión tras una carga fallida
                    if (conn != 0 && cargaFallida ) {
                        cargaFallida = false
                        // The list goes back to stored order before merging, so new batches are
                        // appended in cache order and FinalizarDescargaNotificaciones reverses the
                        // list only once.
                        if (listaInvertida) {
                            listaNotificaciones.reverse()
                            listaInvertida = false
                        }
                        ObtenerNotificaciones()
                    }


                }
            }
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        RegistrarReceiver(networkStateReceiver,filter)

    }

    /**
     * Sets every entry to estado, where 0 is unread and 1 is read as elsewhere in this class. It
     * then saves the list back in stored order and builds a new adapter so the rows redraw.
     */
    fun CambiarEstadoTodasNotificaciones(estado: Int){
        for (index in 0..listaNotificaciones.size-1){
            listaNotificaciones[index].leido = estado
        }

        TS_Util.putList(TS_GlobalAplication.encryShPrefNotificaciones,"arrNot"+TS_GlobalAplication.credencialesLogin!!.key, listaNotificaciones.reversed())
        notificacionesAdapter = NotificacionesAdapter(applicationContext,listaNotificaciones)
        lvNotificaciones.setAdapter(notificacionesAdapter) //Establece adaptador a la Lista
    }

    /**
     * Only an accepted answer changes the local flags, but the buttons are re-enabled in every
     * case.
     */
    fun RespuestaTodasNoLeidasObtenida (response: String){
        var _respuesta = JSONObject(response.toString())
        var respuestaOk = TS_Util.EsRespuestaOk(_respuesta)

        if(respuestaOk){
            CambiarEstadoTodasNotificaciones(0)
        }

        btnLeidos.isEnabled = true
        btnNoLeidos.isEnabled = true
    }

    /**
     * Same as the unread handler, with every entry set to read.
     */
    fun RespuestaTodasLeidasObtenida (response: String){
        var _respuesta = JSONObject(response.toString())
        var respuestaOk = TS_Util.EsRespuestaOk(_respuesta)

        if(respuestaOk){
            CambiarEstadoTodasNotificaciones(1)
        }

        btnLeidos.isEnabled = true
        btnNoLeidos.isEnabled = true
    }

    /**
     * Shared failure path of both bulk buttons. It re-enables them and shows the generic error
     * dialog, and leaves cargaFallida unchanged, so no retry is armed.
     */
    fun RespuestaFallida(ex: Exception){
        btnLeidos.isEnabled = true
        btnNoLeidos.isEnabled = true
        TS_Util.lanzarDialog("Error","Ha ocurrido un error, Reintentelo de nuevo más tarde", supportFragmentManager,"DialNotificacion")
    }
    /**
     * Taken from the inflated footer in setListViewFooter, not from the activity layout.
     */
    private lateinit var progressBar:ProgressBar
    private lateinit var txtProgresoFin:TextView

    /**
     * Inflates the footer with a null parent and adds it to the list, so it appears below the last
     * row and occupies one extra position.
     */
    private fun setListViewFooter(){
        var layoutInflater: LayoutInflater = LayoutInflater.from(applicationContext);
        val footerView: View = layoutInflater.inflate(R.layout.ts_bottom_listview_progressbar, null)
        progressBar = footerView.findViewById(R.id.TS_progressBar)
        txtProgresoFin = footerView.findViewById(R.id.TS_lv_msg)
        lvNotificaciones.addFooterView(footerView)
    }

    /**
     * Scans the array element by element and compares each one with value by equality. It returns
     * true on the first match, and false for an empty array.
     */
    @Throws(JSONException::class)
    fun hasValue(json: JSONArray, value: Int): Boolean {
        for (index in 0..json.length() - 1) {
            if (json.get(index) == value) {
                return true
            }
        }

        return false
    }

    /**
     * Resets every row to the plain background before a new row is highlighted. With an empty
     * list, nothing changes and the adapter is not notified.
     */
    fun LimpiaFondos(){
        if(listaNotificaciones.size != 0) {
            for (i in 0..listaNotificaciones.size - 1) {
                listaNotificaciones[i].colorFondo = "#FFFFFF"
            }
            notificacionesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Registers the receiver again after onPause. On the first resume after onCreate the flag is
     * already true, so registration is skipped.
     */
    override fun onResume() {
        super.onResume()
        if (!receiverRegistrado)
            RegistrarReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))


    }




}
