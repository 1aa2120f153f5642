/*
 * Shows a titled dialog whose body is a WebView and closes from its close icon. newInstance stores
 * the title, the message and a URL flag in the arguments. onCreateView reads them back and uses
 * the flag to choose whether the WebView loads the message as a page address or renders it as HTML
 * markup. onResume widens the window to the full screen width with a height that wraps its
 * content.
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

class TS_Dialog_Generico : DialogFragment() {

    companion object {
        private const val MENSAJE: String = "msg"
        private const val TITULO:String = "tit"
        private const val ESURL:String = "esUrl"

        @JvmStatic
        fun newInstance(tit:String, msg:String, idCheck: String, esurl: Boolean = false): TS_Dialog_Generico {
            var generico: TS_Dialog_Generico = TS_Dialog_Generico()
            val args = bundleOf(MENSAJE to msg, TITULO to tit, ESURL to esurl)
            generico.arguments = args
            return generico
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWidthToMatchParent()
    }
    override fun onResume() {
        super.onResume()
        // Reapplied each time the dialog resumes. Assigning the params back to attributes is
        // needed for the window to pick up the new size.
        dialog!!.window!!.attributes.let { params ->
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog!!.window!!.attributes = params
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
         var rootView: View = inflater.inflate(R.layout.ts_fragment_dialog__generico, container, false)
        txtTitulo = rootView.findViewById(R.id.TS_txtDMtitulo3)
        txtMensaje = rootView.findViewById(R.id.TS_imgDMmensaje3)
        btnCerrar = rootView.findViewById(R.id.TS_imgDMClose3)

        // Read once before the branch because both paths use it. The cast throws if the message
        // argument is missing.
        var mens: String = arguments?.get(MENSAJE) as String
        // getBoolean returns false when the key is absent, so only an explicit true loads a URL.
        // For example, newInstance(t, "<b>Hola</b>", id) renders the markup directly.
        if (arguments?.getBoolean(ESURL)==true){
            txtMensaje.loadUrl(mens)
        }else{
            // A null base URL with text/html and utf-8 makes the WebView render the string itself
            // as the page instead of fetching anything.
            txtMensaje.loadDataWithBaseURL(null, mens, "text/html", "utf-8", null)
        }


        txtTitulo.text = arguments?.get(TITULO) as String
        btnCerrar.setOnClickListener {
            dismiss()
        }

        return rootView
    }
    lateinit var txtTitulo:  TextView
    lateinit var txtMensaje: WebView
    lateinit var btnCerrar:  ImageView

    /**
     * Sets the window to full width and wrapped height. It is a no-op while the dialog or its
     * window is null.
     */
    fun DialogFragment.setupWidthToMatchParent() {
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, height)
    }
}
