/*
 * Shows a dialog with the details of one TS_Billete handed in through the fragment arguments.
 * newInstance stores the ticket in the arguments bundle, and onCreateView reads it back after
 * binding every view, then fills the fields and shows or hides rows depending on which ticket
 * fields are set. Bonuses are rendered as an HTML table in a WebView whose operation cells call a
 * JavaScript bridge registered under the name "Android", and their amounts are subtracted from the
 * negated ticket amount to give the net figure. onViewCreated then stretches the dialog window to
 * full width.
 */
package net.drateto.tecnosisasyncpay.Dialogs

import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import net.drateto.tecnosisasyncpay.Objects.TS_Billete
import net.drateto.tecnosisasyncpay.Objects.TS_Util

class TS_Dialog_TransaccionesBillete : DialogFragment() {

    /**
     * Assigned only in onCreateView from the arguments, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billete: TS_Billete

    private lateinit var txtAnulado: TextView
    private lateinit var txtId: TextView
    private lateinit var txtLinea: TextView
    private lateinit var txtOrigenT: TextView
    private lateinit var txtOrigen: TextView
    private lateinit var txtDestinoT: TextView
    private lateinit var txtDestino: TextView
    private lateinit var txtTituloT: TextView
    private lateinit var txtTitulo: TextView
    private lateinit var txtSaldoAnterior: TextView
    private lateinit var txtSaldoPosterior: TextView
    private lateinit var txtImporte: TextView
    private lateinit var txtFecha: TextView
    private lateinit var txtSaltos: TextView
    private lateinit var txtInfo: WebView
    private lateinit var txtBonif: WebView
    private lateinit var txtNumBillete: TextView
    private lateinit var txtIdAnuT: TextView
    private lateinit var txtIdAnu: TextView
    private lateinit var txtImporteNeto: TextView
    private lateinit var txtImporteNetoT: TextView
    private lateinit var btnDescarga: Button
    private lateinit var lineagris: View
    private lateinit var btnCerrar: ImageView
    var htmlBonif =""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Infla el layout para este fragment
        val view = inflater.inflate(
            net.drateto.tecnosisasyncpay.R.layout.ts_fragment_dialog_transacciones_billete,
            container,
            false
        )

        txtAnulado = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Anulado)
        txtId = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Operacion)
        txtLinea = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Linea)
        txtOrigenT = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_OrigenT)
        txtOrigen = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Origen)
        txtDestinoT = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_DestinoT)
        txtDestino = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Destino)
        txtTituloT = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_TituloT)
        txtTitulo = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Titulo)
        txtSaldoAnterior = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_SaldoAnterior)
        txtSaldoPosterior = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_SaldoPosterior)
        txtImporte = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Importe)
        txtFecha = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Fecha)
        txtSaltos = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_NumSaltos)
        txtInfo = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_InfoTxt)
        txtBonif = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_Bonif)
        // JavaScript must be on because the generated bonus rows use onclick handlers to call
        // Android.ventana(id).
        txtBonif.settings.javaScriptEnabled = true
        txtBonif.addJavascriptInterface(FormJavascriptInterface(requireActivity().applicationContext,parentFragmentManager), "Android")
        txtNumBillete = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_NumBillete)
        txtIdAnuT = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_idAnuT)
        txtIdAnu = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_idAnu)
        // OR-ing in the underline flag keeps the paint flags already set on the view.
        txtIdAnu.setPaintFlags(txtIdAnu.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        txtIdAnu.setOnClickListener(){
            val idAnu= Integer.parseInt(txtIdAnu.text.toString())
            TS_Util.VentanaAnuDesdeBillete(idAnu,requireActivity().applicationContext,parentFragmentManager)
        }
        txtImporteNetoT = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_ImporteNetoT)
        txtImporteNeto = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_txtTB_ImporteNeto)
        lineagris = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_ivTB_Linea)


        // Definir función para btnDescarga
        btnDescarga = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_btnTB_pdf)
        btnDescarga.setOnClickListener() {
            Toast.makeText(requireActivity().applicationContext, "En desarrollo", Toast.LENGTH_LONG)
                .show()
        }

        // Definir función para btnCerrar
        btnCerrar = view.findViewById(net.drateto.tecnosisasyncpay.R.id.TS_imgDMClose2)
        btnCerrar.setOnClickListener() {
            // Closes the dialog through DialogFragment.dismiss().
            dismiss()
        }



        // Asigna los datos al los widget del dialog
        billete = arguments?.get(BILLETE) as TS_Billete

        // The cast just above needs the dialog to be built via newInstance; with no "bil" entry
        // the null result cannot be cast to the non-null TS_Billete and onCreateView throws.
        txtId.text = billete.id.toString()
        txtLinea.text = billete.nomlin
        txtOrigen.text=billete.nomori
        txtDestino.text=billete.nomdes
        txtTitulo.text=billete.nomtit
        txtSaldoAnterior.text= TS_Util.SaldoDecimal(billete.saldoant,true)
        txtSaldoPosterior.text= TS_Util.SaldoDecimal(billete.saldo,true)
        txtImporte.text=TS_Util.SaldoDecimal(billete.importe,true,true)
        txtFecha.text=TS_Util.parsearFecha(billete.fecha)
        // Builds the hop count followed by the zone range; for example saltos 2, zori 1 and zdes 3
        // give "2 (1➔3)".
        txtSaltos.text="${billete.saltos} (${billete.zori}\u2794${billete.zdes})"
        txtNumBillete.text=billete.numbil.toString()
        // infotxt is rendered as HTML with a null base URL; a null value hides the WebView
        // entirely.
        if (billete.infotxt != null) txtInfo.loadDataWithBaseURL(null,billete.infotxt!!,"text/html", "utf-8",null)
            else txtInfo.setVisibility(View.GONE)
        if (billete.bonif!=null) {
            // Net starts at the negated amount and each bonus is subtracted in turn: importe 250
            // with bonuses 50 and 30 gives -250 - 50 - 30 = -330.
            var ImporteNetoBonificacion:Int=-billete.importe
            htmlBonif="<b style=\"font-size:14px;color:gray\">Bonificaciones Aplicadas Posteriormente +\u20ac:</b><table style=\"font-size:14px;width:100%\"><tr style=\"background:#007932;Color:#FFFFFF\"><th>Ope.</th><th>Fecha</th><th>Concep.</th><th>Importe</th></tr>"
            for (Bonif in billete.bonif!!){
                // Only concepto is escaped with TextUtils.htmlEncode; a null concepto becomes the
                // text "null" through the string template.
                htmlBonif+="<tr><td style=\"text-align:center;text-decoration:underline\" onclick=\"Android.ventana(${Bonif.id})\" >${Bonif.id}</td><td style=\"text-align:center\">${TS_Util.parsearFecha(Bonif.fecha, true)}</td><td style=\"text-align:center\">${TextUtils.htmlEncode("${Bonif.concepto}")}</td><td style=\"text-align:right\">${TS_Util.SaldoDecimal(Bonif.imp,true)}</td></tr>"
                ImporteNetoBonificacion-=Bonif.imp
            }
            // The net amount row is made visible only in this branch, where bonif is non-null.
            txtImporteNetoT.visibility=View.VISIBLE
            txtImporteNeto.visibility=View.VISIBLE
            txtImporteNeto.text= TS_Util.SaldoDecimal(ImporteNetoBonificacion,true)

            // The table is closed after the loop, so a non-null but empty list still loads a
            // header-only table.
            htmlBonif+="</table>"
            txtBonif.loadDataWithBaseURL(null,htmlBonif,"text/html", "utf-8",null)
            }
            else {
                // The grey separator line goes with the bonus section and is hidden with it.
                txtBonif.visibility=View.GONE
                lineagris.visibility=View.GONE
            }
        if (billete.codori==0) {
            txtOrigenT.visibility = View.GONE
            txtOrigen.visibility = View.GONE
        }
        if (billete.coddes==0) {
            txtDestinoT.visibility = View.GONE
            txtDestino.visibility = View.GONE
        }
        // Only tipoanu values 1 and 2 show the annulled marker.
        if (billete.tipoanu!=null && (billete.tipoanu==1 || billete.tipoanu==2)){
            txtAnulado.visibility=View.VISIBLE
            // Inside this block tipoanu is 1 or 2, so the cancelling operation id is shown only
            // for 1.
            if (billete.tipoanu!=2) {
                txtIdAnuT.visibility = View.VISIBLE
                txtIdAnu.visibility = View.VISIBLE
                txtIdAnu.text=billete.idanu.toString()
            }
        }

        return view
    }

    /**
     * An extension declared inside the class; the safe calls make it do nothing while there is no
     * dialog or window.
     */
    fun DialogFragment.setupWidthToMatchParent() {
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has returned the view, setting width to MATCH_PARENT and height
        // to WRAP_CONTENT.
        setupWidthToMatchParent()
    }

    companion object {
        /**
         * Key shared by newInstance, which writes the ticket, and onCreateView, which reads it.
         */
        private const val BILLETE = "bil"

        @JvmStatic
        fun newInstance(  bil: TS_Billete): TS_Dialog_TransaccionesBillete =
                    TS_Dialog_TransaccionesBillete().apply {
                        // bundleOf throws IllegalArgumentException unless the TS_Billete value is
                        // a type a Bundle can hold, such as Serializable or Parcelable.
                        arguments = bundleOf(
                            BILLETE to bil
                        )
                    }

    }
}
