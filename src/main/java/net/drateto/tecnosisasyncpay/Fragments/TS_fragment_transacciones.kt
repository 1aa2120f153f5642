/*
 * Shows a paged list of account movements, filtered by the "modo" argument, and opens a detail
 * view when one is tapped. On creation it first shows the list saved in encrypted preferences for
 * this mode and login key, then asks the server for the first page. Each later page is requested
 * when the list is scrolled to its footer, and the id of the last received movement is sent as the
 * paging cursor. The list object is shared with the adapter, and the flags cargando and descarga
 * control whether another request may start. Every reply, good or bad, updates the status text and
 * the last-update time.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_TransaccionesBillete
import net.drateto.tecnosisasyncpay.Objects.TS_Billete
import net.drateto.tecnosisasyncpay.Objects.TS_Movimiento
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosissaldo.Objects.TransaccionesAdapter

import org.json.JSONObject

class TS_fragment_transacciones : Fragment() {
    private lateinit var mPager: ViewPager
    /**
     * Paging cursor: 0 means the next request fetches the first page. After each non-empty page it
     * holds the id of that page's last movement.
     */
    private var ultimoId: Int = 0
    /**
     * Taken from the "modo" argument. If the argument is missing, toString() yields "null", which
     * matches no mode, so no "tipo" filter is sent.
     */
    var modo: String = ""

    /*VARIABLES GLOBALES LOCALES*/

    private lateinit var lvMovimientos: ListView
    private lateinit var transaccionesAdapter: TransaccionesAdapter
    /**
     * The same instance is handed to the adapter. Changing it and then calling
     * notifyDataSetChanged is how the ListView is refreshed.
     */
    private val listaTransacciones: MutableList<TS_Movimiento> = mutableListOf()
    /**
     * Set to false once the server returns an empty page. After that, scrolling no longer asks for
     * more movements.
     */
    private var descarga: Boolean = true
    /**
     * True while a movements request is running. Both Volley callbacks reset it, so
     * ObtenerTransacciones cannot start overlapping requests.
     */
    private var cargando: Boolean = false
    private lateinit var progressBar: ProgressBar
    private lateinit var txtProgresoFin: TextView
    private lateinit var txtErrorTrans: TextView
    private lateinit var txtFechaActualizacion: TextView
    private lateinit var btnRefrescar: FloatingActionButton
    var url = ""
    var tipo = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ultimoId = 0
    }

    override fun onPause() {
        super.onPause()
        // Clears the highlight of the tapped row so that it is not still marked when the user
        // comes back.
        LimpiaFondos()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ts_fragment_transacciones, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        val contenedor = requireView().findViewById<ConstraintLayout>(R.id.TS_CLTransacciones)

        TS_Util.AgregarTxtViewErrorServidor(context, contenedor);

        if (TS_GlobalAplication.servidorSinResponder)
            TS_Util.MostrarErrorServidor()

        requireActivity().title = getText(R.string.TS_Transacciones)
        ultimoId = 0;

        /// OBTENER PARAMETROS
        val bundle = arguments
        modo = bundle?.getString("modo").toString()

        // Must run before the listeners below use lvMovimientos, and setListViewFooter must run
        // before the cached list is loaded, because AgregarListaTransacciones uses progressBar.
        InicializarVariables(view)
        /*
         * EVENTOS
         */
        lvMovimientos.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                if (listaTransacciones != null)
                    if (descarga)//Sigue descargando elementos
                        // Acts only when scrolling has stopped (idle state 0).
                        if (scrollState == 0){
                            // The footer sits at index listaTransacciones.size. With 20 movements,
                            // for example, the footer is position 20, so the next page loads only
                            // once the footer row is visible.
                            if (lvMovimientos.getLastVisiblePosition() == listaTransacciones.size) {
                                progressBar.visibility = View.VISIBLE
                                ObtenerTransacciones()
                            }
                        }
            }
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })

        lvMovimientos.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id->
            if (listaTransacciones.size != 0)
                if (listaTransacciones.size > position) {
                    // The list stays disabled until the detail reply arrives or one second after
                    // the movement window opens, which blocks repeated taps.
                    lvMovimientos.isEnabled = false
                    LimpiaFondos()
                    val movimiento: TS_Movimiento = listaTransacciones.get(position)
                    movimiento.colorFondo = "#F1ECEC"
                    transaccionesAdapter.notifyDataSetChanged()

                    // Ticket movements need more data, so their details are requested by id. Every
                    // other type is shown directly from the row's own data.
                    if (movimiento.tipo.equals("BIL")) {
                        val j = JSONObject()
                        j.put("cla", "cta")
                        j.put("ins", "bil")
                        j.put("id", movimiento.id)
                        TS_Util.realizarPeticionVolley(requireActivity().applicationContext,j,::VolleyDatosBilleteObtenido,::VolleyDatosBilleteFallido)
                    }
                    else {
                        TS_Util.AbrirVentanaMovimiento(movimiento,parentFragmentManager)
                        Handler().postDelayed({
                            lvMovimientos.isEnabled = true
                        }, 1000)
                    }
                }
        }
        setListViewFooter()
        btnRefrescar.setOnClickListener{
            Toast.makeText(requireActivity().applicationContext,"En Desarrollo",1).show()
        }

        txtErrorTrans.visibility = View.GONE
        /* Cargado de movimientos memorizados en la configuración de la app*/
        val trans = TS_GlobalAplication.encryShPrefOperaciones.getString("arrTrans"+modo+ TS_GlobalAplication.credencialesLogin!!.key,"")

        var list:List<TS_Movimiento> = listOf()
        if (!trans.isNullOrBlank()) {
            val listType = object: TypeToken<List<TS_Movimiento>>(){}.type
            list = GsonBuilder().create().fromJson(trans,listType)
        }

        if (!list.isEmpty()){
           AgregarListaTransacciones(list.toMutableList())
        }
         // Runs even when cached rows are shown. The first page of the reply then replaces them,
         // because ultimoId is still 0.
         ObtenerTransacciones()

    }

    ///////////////////////////////////////////////////////////////////
    // ******** LLAMADA BILLETE *******
    ///////////////////////////////////////////////////////////////////
    fun VolleyDatosBilleteObtenido(response: String) {
        txtErrorTrans.visibility = View.GONE
        val j = JSONObject(response.toString())
        if (TS_Util.EsRespuestaOk(j)) {
            // Only the first element of the "bil" array is used to build the ticket.
            val billete: TS_Billete = Gson().fromJson(j.getJSONArray("bil").get(0).toString(),TS_Billete::class.java)

            //DIALOG TRANSACCION BILLETE
            var ft = parentFragmentManager.beginTransaction()
            var prev = parentFragmentManager.findFragmentByTag("DialogVerBillete")
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            val newFragment = TS_Dialog_TransaccionesBillete.newInstance(billete)
            // The dialog is shown through childFragmentManager under the tag "DialogVerBillete".
            newFragment.show(childFragmentManager, "DialogVerBillete");
        } else {
            var err = "Ha ocurrido un error al recibir los datos, reintentelo de nuevo."
            if (listaTransacciones.size > 0)
                // When rows are already on screen, the message tells the user that the list shown
                // is older data.
                err = "Mostrando datos cacheados. " + err

            txtErrorTrans.visibility = View.VISIBLE
            txtErrorTrans.text = err
            // requireActivity throws if the fragment is no longer attached, so the session check
            // runs only while it is added.
            if (isAdded)
                TS_Util.ComprobarReinicioSesion(j.getString("coderr"),requireActivity().applicationContext,childFragmentManager,null,this@TS_fragment_transacciones)
        }
        setFechaAct()
        Handler().postDelayed(Runnable {
            lvMovimientos.isEnabled = true
        }, 1000)
    }

    ///////////////////////////////////////////////////////////////////
    // ******** LLAMADA BILLETE ERROR *******
    ///////////////////////////////////////////////////////////////////
    fun VolleyDatosBilleteFallido(ex: Exception) {
        // This callback covers a failed request rather than an error reply. A dialog is shown as
        // well as the inline message.
        var err = "Conéctese a Internet para actualizar la información."
        if (listaTransacciones.size > 0)
            err = "Mostrando datos almacenados. " + err

        txtErrorTrans.visibility = View.VISIBLE
        txtErrorTrans.text = err
        setFechaAct()
        TS_Util.lanzarDialog("Error", "Ha ocurrido un error al obtener los datos, es posible que la conexión no sea estable.",parentFragmentManager, "DialNotificacion")
        Handler().postDelayed(Runnable {
            lvMovimientos.isEnabled = true
        }, 1000)
    }

    //CREAR ITEM DE PROGRESO DE CARGA
    private fun setListViewFooter() {
        var inflater: LayoutInflater = LayoutInflater.from(requireActivity().applicationContext);
        // The footer holds both the loading spinner and the end-of-list message. Later code
        // toggles between the two.
        var v: View = inflater.inflate(R.layout.ts_bottom_listview_progressbar, null);
        this.progressBar = v.findViewById(R.id.TS_progressBar) as ProgressBar;
        this.txtProgresoFin = v.findViewById(R.id.TS_lv_msg) as TextView;
        this.lvMovimientos.addFooterView(v)
    }


    ///////////////////////////////////////////////////////////////////
    // ****  LLAMADA TRANSACCIONES ****
    ///////////////////////////////////////////////////////////////////
    fun ObtenerTransacciones() {
        if (cargando) return
        val parametros = JSONObject()
        val cred = TS_GlobalAplication.credencialesLogin!!
        if (cred != null) {
            parametros.put("cla", "cta")
            parametros.put("ins", "mov")
            // Asks for 20 movements per page.
            parametros.put("nummov", 20)

            tipo = ""
            if (modo.equals("recarga"))
                parametros.put("tipo", "car")
            else if (modo.equals("viaje"))
                parametros.put("tipo", "bil")
            else if (modo.equals("bonos"))
                parametros.put("tipo", "bon")
            else if (modo.equals("anulaciones"))
                parametros.put("tipo", "anu")

            // The first request carries no "ultid", so the server returns the newest page. Later
            // requests continue after the last id received.
            if (this.ultimoId != 0)
                parametros.put("ultid", ultimoId)
            // Set just before the request is sent, and cleared in whichever callback answers.
            cargando = true
            TS_Util.realizarPeticionVolley(requireActivity().applicationContext,parametros,::VolleyMovimientosObtenido,::VolleyMovimientosFallido)
        }
    }

    ///////////////////////////////////////////////////////////////////
    // ******** LLAMADA TRANSACCIONES *******
    ///////////////////////////////////////////////////////////////////
    fun VolleyMovimientosObtenido(response: String) {
        cargando = false
        txtErrorTrans.visibility = View.GONE
        val j = JSONObject(response.toString())
        var err = "Ha ocurrido un error al recibir los datos, reintentelo de nuevo."

        if (TS_Util.EsRespuestaOk(j)) {
            val arr = j.getJSONArray("mov")
            if (arr.length() > 0) {
                //CONVERTIR
                var movimientos: MutableList<TS_Movimiento> = mutableListOf()

                for (i in 0 until arr.length()) {
                    val objMov: TS_Movimiento = Gson().fromJson(arr.getString(i), TS_Movimiento::class.java)
                    movimientos.add(objMov)
                }
                // Only the first page is saved to the cache and clears the list. This drops the
                // cached rows shown at start-up and keeps later pages appended after the fresh
                // first page.
                if (ultimoId == 0) {
                    TS_Util.putList(TS_GlobalAplication.encryShPrefOperaciones, "arrTrans" + modo +
                                    TS_GlobalAplication.credencialesLogin!!.key, movimientos)
                    listaTransacciones.clear()
                }
                // The next scroll request continues from this id, so movements must arrive in the
                // order the server pages them.
                ultimoId = movimientos.last()!!.id
                AgregarListaTransacciones(movimientos)
            }
            else {
                // FINALIZAR
                this.FinalizarDescargaTransacciones()
                descarga = false
            }
        } else {
            if (listaTransacciones.size > 0)
                err = "Mostrando datos cacheados. " + err

            txtErrorTrans.visibility = View.VISIBLE
            txtErrorTrans.text = err
            if (isAdded)
                TS_Util.ComprobarReinicioSesion(j.getString("coderr"),requireActivity().applicationContext,childFragmentManager,null,this@TS_fragment_transacciones)
        }
        setFechaAct()
    }

    ///////////////////////////////////////////////////////////////////
    // ******** LLAMADA TRANSACCIONES  ERROR *******
    ///////////////////////////////////////////////////////////////////
    fun VolleyMovimientosFallido(ex: Exception) {
        cargando = false
        var err = "Es posible que no haya conexión a internet o con el servidor."
        if (listaTransacciones.size > 0)
            err = "Mostrando datos almacenados. " + err

        txtErrorTrans.visibility = View.VISIBLE
        txtErrorTrans.text = err

        setFechaAct()
    }

    /**
     * Agrega todos los elementos almacenados en la lista de transacciones a la vista
     */
    fun AgregarListaTransacciones(arrMovimientos: MutableList<TS_Movimiento>) {
        // Appends the movements in order and hides the footer spinner. The caller decides whether
        // the list was cleared first.
        listaTransacciones.addAll(arrMovimientos)
        transaccionesAdapter.notifyDataSetChanged()
        progressBar.visibility = View.GONE
    }

    /**
     * Finaliza la descarga y elimina el progessbar en el listview.
     */
    fun FinalizarDescargaTransacciones() {
        progressBar.visibility = View.GONE
        // Swaps the spinner for the end-of-list message in the same footer.
        txtProgresoFin.visibility = View.VISIBLE
    }

    /**
     * Establecer la fecha de última actualización.
     */
    fun setFechaAct() {
        val c: Calendar = Calendar.getInstance()
        val fechat: Date = c.getTime()
        // The timestamp is formatted as day/month/year followed by 24-hour time with seconds.
        val f: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")

        // Falls back to "Error" as the label when the fragment has no activity, so the time is
        // still shown.
        val textActualizado = activity?.applicationContext?.resources?.getString(R.string.TS_Actualizado) ?: "Error"
        this.txtFechaActualizacion.text = "$textActualizado ${f.format(fechat)}"
    }

    /**
     * Limpia los fondos de los movimientos seleccionados
     */
    fun LimpiaFondos() {
        if (listaTransacciones.size != 0) {
            for (i in 0 until listaTransacciones.size)
                // Resets every row to white. The click handler then marks only the tapped
                // movement.
                listaTransacciones.get(i).colorFondo = "#FFFFFF"
            transaccionesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Inicializa todos los gráficos en los margenes del fragment.
     */
    fun InicializarVariables(rootView: View) {
        url = TS_Util.getUrl()
        lvMovimientos = rootView.findViewById(R.id.TS_lvTransaccionesMovimientos) as ListView
        // Binds the adapter to listaTransacciones itself, not to a copy, so later addAll and clear
        // calls are what the list displays.
        transaccionesAdapter = TransaccionesAdapter(requireActivity().applicationContext, listaTransacciones)
        lvMovimientos.adapter = transaccionesAdapter
        txtErrorTrans = rootView.findViewById(R.id.TS_txtTransaccionesError)
        txtFechaActualizacion = rootView.findViewById(R.id.TS_txtTransaccionesFechaAct)
        btnRefrescar = rootView.findViewById(R.id.TS_btnTransaccionesRe)
        //TODO REFRESCAR ACTIVITY, CAMBIAR ICONO?
    }


}
