/*
 * Shows one server notification in a dialog. newInstance packs the title, the HTML text, an update
 * id and the expired flag into the fragment arguments. onCreateView reads them back, turns the
 * hexadecimal title and text into UTF-8 strings, renders the text in a WebView and wires the close
 * image to dismiss.
 */
package net.drateto.tecnosisasyncpay.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R

/**
 * One notification read from the server: its title and its HTML text (both arrive in
 * hexadecimal), and a notice when it has expired (caducado 1).
 */
class TS_Dialog_Notificacion : DialogFragment() {

    companion object {
        private const val TITULO = "tit"
        private const val TEXTO = "txt"
        private const val IDACTU = "idactu"
        private const val CADUCADO = "caducado"

        @JvmStatic
        fun newInstance(tit: String, txt: String, idactu: Int, caducado: Int): TS_Dialog_Notificacion =
            TS_Dialog_Notificacion().apply {
                // The values go in the arguments Bundle, not in fields, so they are still there
                // when the system rebuilds the fragment.
                arguments = bundleOf(TITULO to tit, TEXTO to txt, IDACTU to idactu, CADUCADO to caducado)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vista = inflater.inflate(R.layout.ts_dialog_notificacion, container, false)
        vista.findViewById<TextView>(R.id.TS_txtDNtitulo).text = TS_Util.decodeHex(arguments?.getString(TITULO) ?: "")
        vista.findViewById<WebView>(R.id.TS_wvDNtexto)
            .loadDataWithBaseURL(null, TS_Util.decodeHex(arguments?.getString(TEXTO) ?: ""), "text/html", "utf-8", null)
        // getInt gives 0 for a missing key, and null arguments compare unequal to 1, so the
        // expired notice shows only when caducado is exactly 1; a value of 0 or 2 hides it.
        vista.findViewById<TextView>(R.id.TS_txtDNcaducado).visibility =
            if (arguments?.getInt(CADUCADO) == 1) View.VISIBLE else View.GONE
        vista.findViewById<ImageView>(R.id.TS_imgDNClose).setOnClickListener { dismiss() }
        return vista
    }
}
