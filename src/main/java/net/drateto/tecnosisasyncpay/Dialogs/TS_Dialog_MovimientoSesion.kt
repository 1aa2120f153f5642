/*
 * Shows an HTML summary inside a dialog whose WebView has JavaScript enabled, and it can replace
 * the heading with fixed text. newInstance records the NFC flag in the companion and puts the HTML
 * in the arguments. onCreateView reads both, loads the markup and wires the close icon.
 * onViewCreated then stretches the window to full width with content height.
 */
package net.drateto.tecnosisasyncpay.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import net.drateto.tecnosisasyncpay.R

class TS_Dialog_MovimientoSesion : DialogFragment() {

    companion object {
        private const val HTML: String = "html"
        // Shared by all instances; set by the most recent newInstance call
        private var NFC: Boolean = false
        @JvmStatic
        fun newInstance(html: String, nfc: Boolean = false): TS_Dialog_MovimientoSesion {
            var sesion: TS_Dialog_MovimientoSesion = TS_Dialog_MovimientoSesion()
            // The flag is kept outside the arguments, so a fragment the system recreates later
            // reads whatever value the last newInstance call left there.
            NFC = nfc
            val args = bundleOf(HTML to html)
            sesion.arguments = args
            return sesion
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // By this point the dialog has been created, so its window is non-null and setLayout takes
        // effect.
        setupWidthToMatchParent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Falls back to an empty string when the key is absent. The !! below still throws if
        // arguments itself is null.
        var html: String? = arguments?.getString(HTML,"")
        val rootView: View = inflater.inflate(R.layout.ts_fragment_dialog_gasto_sesion, container, false)
        txtSesionTitulo = rootView.findViewById<TextView>(R.id.txtSesionTexto)
        // When NFC is false, the heading keeps the text set in the layout.
        if(NFC) {
            txtSesionTitulo.text = "Operaciones realizadas:"
        }
        txtInfo = rootView.findViewById(R.id.TS_df_webSesion)
        txtInfo.loadDataWithBaseURL(null, html!!, "text/html", "utf-8", null)
        // Lets scripts embedded in the supplied HTML run.
        txtInfo.settings.javaScriptEnabled=true
        btnCerrar = rootView.findViewById(R.id.TS_sesionimgDMClose2)
        btnCerrar.setOnClickListener {
            dismiss()
        }

        return rootView
    }
    private lateinit var btnCerrar:  ImageView
    private lateinit var txtInfo:  WebView
    private lateinit var txtSesionTitulo:  TextView
    fun DialogFragment.setupWidthToMatchParent() {
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, height)
    }
}
