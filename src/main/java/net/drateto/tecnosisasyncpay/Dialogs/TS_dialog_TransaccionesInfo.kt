package net.drateto.tecnosisasyncpay.Dialogs

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.gson.Gson

import net.drateto.tecnosisasyncpay.Objects.TS_Billete
import net.drateto.tecnosisasyncpay.Objects.TS_Movimiento
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

import org.json.JSONObject

/**
 * This dialog shows the details of one movement passed in through newInstance. It can open related
 * tickets or movements, either from the locally stored list or by fetching them from the server.
 */
class TS_dialog_TransaccionesInfo : DialogFragment() {

    //Elementos visuales del dialog
    private lateinit var txtConcepto:TextView
    private lateinit var txtIdentificador:TextView
    private lateinit var txtSaldoAnt:TextView
    private lateinit var txtImporte:TextView
    private lateinit var txtSaldo:TextView
    private lateinit var txtFecha:TextView
    private lateinit var txtDocOpe:TextView
    private lateinit var txtFecOpe:TextView
    private lateinit var txtModoOpe:TextView
    private lateinit var txtIdRel:TextView
    private lateinit var txttipoAnuT:TextView
    private lateinit var txttipoAnu:TextView


    lateinit var llNumOpe:LinearLayout
    lateinit var llFecAda:LinearLayout
    lateinit var llModoOpe:LinearLayout
    lateinit var llIdRel:LinearLayout
    lateinit var lltipoAnu:LinearLayout
    lateinit var llSaldoAnt:LinearLayout
    lateinit var llImporte:LinearLayout
    lateinit var llSaldoPos:LinearLayout
    lateinit var txtBilleteAnulado:TextView
    private lateinit var webViewInfoTxt:WebView
    private lateinit var btnCerrar:ImageView
    private lateinit var btnDescarga:Button

    //Objeto que almacena los datos del movimiento
    private var movimiento: TS_Movimiento? = null
    companion object
    {
        // This is the bundle key that newInstance writes and onCreateView reads back. Both must
        // use the same constant.
        private const val MOVIMIENTO = "mov"

        @JvmStatic
        fun newInstance(mov:TS_Movimiento) =
                TS_dialog_TransaccionesInfo().apply {
                    arguments = bundleOf(MOVIMIENTO to mov)
                }

    }
    //Inicializacion del dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog window may not exist yet during onCreate, so this call can do nothing;
        // onResume applies the same width and height again once the window is there.
        setupWidthToMatchParent()
    }

    //Configurar el dialog con las propiedades
    fun DialogFragment.setupWidthToMatchParent() {
        dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onResume() {
        super.onResume()
        // This assumes the dialog and its window both exist by onResume; a null at this point
        // throws.
        val params = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.attributes = params
    }

    //Al crear la vista
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ts_fragment_dialog_transaccionesinfo, container, false)

        //Obtener elementos visuales
        txtConcepto = view.findViewById(R.id.TS_fdTI_Concepto)
        txtIdentificador = view.findViewById(R.id.TS_fdTI_Identificador)
        txtSaldoAnt = view.findViewById(R.id.TS_fdTI_SaldoAnt)
        txtImporte = view.findViewById(R.id.TS_fdTI_Importe)
        txtSaldo = view.findViewById(R.id.TS_fdTI_Saldo)
        txtFecha = view.findViewById(R.id.TS_fdTI_Fecha)
        txtDocOpe = view.findViewById(R.id.TS_fdTI_NumOper)
        txtFecOpe = view.findViewById(R.id.TS_fdTI_FechaAda)
        txtModoOpe = view.findViewById(R.id.TS_fdTI_ModoOpe)
        txtIdRel = view.findViewById(R.id.TS_fdTI_idRel)
        txttipoAnuT = view.findViewById(R.id.TS_fdTI_tipoAnuT)
        txttipoAnu = view.findViewById(R.id.TS_fdTI_tipoAnu)

        llNumOpe = view.findViewById(R.id.TS_llTI_NumOper)
        llFecAda = view.findViewById(R.id.TS_llTI_FechaAda)
        llModoOpe = view.findViewById(R.id.TS_llTI_modoOpe)
        llIdRel = view.findViewById(R.id.TS_llTI_idRel)
        lltipoAnu = view.findViewById(R.id.TS_llTI_tipoAnu)

        //Campos de saldo anterior, importe y saldo posterior
        llSaldoAnt = view.findViewById(R.id.TS_llsaldoant)
        llImporte = view.findViewById(R.id.TS_llimporte)
        llSaldoPos = view.findViewById(R.id.TS_llsaldopos)

        txtBilleteAnulado = view.findViewById(R.id.TS_txtTI_Anulado)
        webViewInfoTxt = view.findViewById(R.id.TS_wvTI_Infotxt)
        btnDescarga = view.findViewById(R.id.TS_btnTI_pdf)
        //Al precionar el boton de descargar PDF
        btnDescarga.setOnClickListener {
            Toast.makeText(requireActivity().applicationContext, "En desarrollo", Toast.LENGTH_LONG).show()
        }

        btnCerrar = view.findViewById(R.id.TS_imgDMClose4)
        btnCerrar.setOnClickListener{
            dismiss()
        }

        //Obtener el argumento pasado
        val movimiento = arguments?.get(MOVIMIENTO) as TS_Movimiento

        //Concepto
        var concepto = movimiento.concepto
        val importe = movimiento.importe

        //Para estos tipos ocultamos los campos de saldo anterior, importe y saldo posterior
        if(movimiento.tipo == "BTI" || movimiento.tipo == "ATI" || movimiento.tipo == "AUT" || movimiento.tipo == "USU" || movimiento.tipo == "MID")
        {
            //Ocultar
            llSaldoAnt.visibility = View.GONE
            llImporte.visibility = View.GONE
            llSaldoPos.visibility = View.GONE
        }

        //Si es una operación de transacción de carga
        if(concepto == "Carga")
        {
            // The generic "Carga" concept is relabelled by the sign of the amount. Zero counts as
            // a top-up, so an amount of 0 shows "Recarga Saldo".
            concepto = if (importe >= 0) "Recarga Saldo" else "Retirada Saldo"

            //Mostrar las opciones de número de operación
            llNumOpe.visibility = View.VISIBLE

            //Si el usuario puede depurar y está en modo debug, mostrar el modo de operación
            if(TS_Util.PuedeDebug(TS_GlobalAplication.usuarioActual!!.perfil) &&  TS_Util.UsuarioEnDebug())
            {
                llModoOpe.visibility = View.VISIBLE
            }
        }

        //Si tiene id relacional
        if (movimiento.idrel != null) {
            llIdRel.visibility = View.VISIBLE
            txtIdRel.text = movimiento.idrel
            //Añadir Subrayado
            txtIdRel.paintFlags = txtIdRel.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            //Al precionar el identificador de mostrar la transacción relacionada
            txtIdRel.setOnClickListener {
                val idTransac = movimiento.idrel
                // idrel is held as text and must parse as an integer, or toInt throws when the
                // identifier is tapped.
                ObtenerBillete(idTransac!!.toInt())
            }
        }

        //Si esta anulado el billete
        if(movimiento.tipoanu != null){
            // Only tipoanu equal to 1 marks the ticket as annulled. Other values leave the notice
            // in its layout state.
            if(movimiento.tipoanu!! == 1){
                //Se muestra el campo
                txtBilleteAnulado.visibility = View.VISIBLE
            }
        }

        //Si el movimiento tiene algun mov anulado
        if(movimiento.idanu != null)
        {
            lltipoAnu.visibility = View.VISIBLE
            txttipoAnu.text = "" + movimiento.idanu!!.toString()
            //Añadir Subrayado
            txttipoAnu.paintFlags = txttipoAnu.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            //Si se precionar sobre el campo de mostrar el movimiento
            txttipoAnu.setOnClickListener {

                //Si es el billete que se anulo
                if(movimiento.concepto.indexOf("Anulación billete") > -1)
                {
                    ObtenerBillete(movimiento.idanu!!)
                }
                else{

                    //Obtener la lista de movimientos guardados (vacia si no hay datos)
                    val listaTransac =  TS_Util.getList<TS_Movimiento>(TS_GlobalAplication.encryShPrefOperaciones, "arrTranstodo${TS_GlobalAplication.credencialesLogin!!.key}")

                    //variable donde almacenar antes de busqueda si se ha encontrado o no
                    var encontrado = false

                    //Recorremos cada uno de los elementos
                    listaTransac.forEach {item ->

                        //Si el identificador pasado tiene relación con algún registro
                        if(item.id == movimiento.idanu!!)
                        {
                            //Mostrar la nueva venana de movimiento
                            TS_Util.AbrirVentanaMovimiento(
                                    item,
                                    parentFragmentManager
                            )
                            encontrado = true
                        }
                    }

                    //Si no se ha encontrado, obtener la transacción
                    if(!encontrado)
                    {
                        //Obtenemos el valor
                        var idRel = movimiento.idanu

                        TS_Util.ObtenerTransaccion(
                                idRel!!,
                                requireActivity().applicationContext,
                                parentFragmentManager
                        )
                    }
                }


            }

            // The label for the annulment link depends on the movement type. ANU links to a
            // ticket, PEN to a bonus, and any other type to the annulling operation.
            if(movimiento.tipo == "ANU")
            {
                txttipoAnuT.text = "Bill. Anulado:"
            }
            else if(movimiento.tipo == "PEN")
            {
                txttipoAnuT.text = "Bonif. Anulada:"
            }
            else
            {
                txttipoAnuT.text = "Ope. Anulación:"
            }
        }

        //Si el importe es positivo
        if(importe >= 0)
        {
            txtImporte.text = "+${TS_Util.SaldoDecimal(movimiento.importe,true)}"
            txtImporte.setTextColor(Color.parseColor("#5877bc"))
        }
        else
        {
            txtImporte.text = TS_Util.SaldoDecimal(movimiento.importe,true)
            txtImporte.setTextColor(Color.parseColor("#cd5c5c"))
        }

        //Preasignar los datos
        txtConcepto.text = concepto
        txtIdentificador.text = movimiento.id.toString()
        txtSaldoAnt.text = TS_Util.SaldoDecimal(movimiento.saldoant)
        txtSaldo.text = TS_Util.SaldoDecimal(movimiento.saldo,true)
        txtFecha.text = TS_Util.parsearFecha(movimiento.fecha)

        txtModoOpe.text = movimiento.modoope
        txtDocOpe.text = movimiento.docope

        //Si tiene fecha de operación
        if(movimiento.fecope != null && movimiento.fecope != "")
        {
            txtFecOpe.text = TS_Util.parsearFecha(movimiento.fecope!!)
        }



        if(movimiento.infotxt != null){
            // With a null base URL, the HTML in infotxt has no base for resolving relative links.
            webViewInfoTxt.loadDataWithBaseURL(null, (movimiento.infotxt!!), "text/html", "utf-8", null)
        }

        //Retornar la vista
        return view
    }

    //Obtener un billete especifico
    fun ObtenerBillete(idBill:Int)
    {
        //Crear un json data con los datos a enviar
        val j = JSONObject()
        // These three fields tell the server which class and instruction the request is for and
        // which ticket to return.
        j.put("cla", "cta")
        j.put("ins", "bil")
        j.put("id",idBill)

        //Realizar la petición
        TS_Util.realizarPeticionVolley(
                requireActivity().applicationContext,
                j,
                :: VolleyDatosBilleteObtenido,
                :: VolleyDatosBilleteFallido
        )
    }

    //Respuesta al obtener datos del billete
    fun VolleyDatosBilleteObtenido(response: String){
        val j = JSONObject(response.toString())

        //Si la respuesta es correcta
        if(TS_Util.EsRespuestaOk(j))
        {
            // Only the first element of the "bil" array is used; an empty array throws here.
            var dt = j.getJSONArray("bil").get(0).toString()

            //Crear el objeto con los datos recibidos
            var billete = Gson().fromJson(dt, TS_Billete::class.java)

            //Cargar el dialog modal del billete
            val ft: FragmentTransaction = parentFragmentManager.beginTransaction()
            // Any earlier fragment under the same tag is removed before a new one is shown, so the
            // old ticket view is not left stacked.
            val prev: Fragment? = parentFragmentManager.findFragmentByTag("DialogVerBillete")
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)
            val dialog = TS_Dialog_TransaccionesBillete.newInstance(billete)
            // The ticket dialog is shown with the child fragment manager of this dialog, under the
            // tag searched for above.
            dialog.show(childFragmentManager, "DialogVerBillete" )
        }
        else{
            // A response that parses but is not marked OK gets the same error dialog as a failed
            // request.
            TS_Util.lanzarDialog(
                    "Error",
                    "Ha ocurrido un error al obtener los datos.",
                    parentFragmentManager,
                    "DialNotificacion"
            )
        }
    }

    //Falla al obtener los datos del billete
    fun VolleyDatosBilleteFallido(ex: Exception){
        TS_Util.lanzarDialog(
                "Error",
                "Ha ocurrido un error al obtener los datos.",
                parentFragmentManager,
                "DialNotificacion"
        )
    }

}
