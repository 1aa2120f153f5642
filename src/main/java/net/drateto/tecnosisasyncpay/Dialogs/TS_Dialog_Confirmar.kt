package net.drateto.tecnosisasyncpay.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import net.drateto.tecnosisasyncpay.R

/**
 * Confirmation dialog: a title, a message (HTML, or a URL when esUrl) and two buttons; each
 * button closes it and runs its action. The actions live only in this instance, so a dialog
 * rebuilt by the system (without them) closes itself.
 */
class TS_Dialog_Confirmar(
    private val titulo: String = "",
    private val mensaje: String = "",
    private val esUrl: Boolean = false,
    private val txtAceptar: String = "",
    private val txtCancelar: String = "",
    private val alAceptar: () -> Unit = {},
    private val alCancelar: () -> Unit = {}
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After the system rebuilds the dialog, the constructor values, both actions included, are
        // back to their defaults. So the rebuilt dialog closes instead of showing empty text with
        // do-nothing buttons.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vista = inflater.inflate(R.layout.ts_dialog_confirmar, container, false)
        vista.findViewById<TextView>(R.id.TS_txtDCtitulo).text = titulo
        val web = vista.findViewById<WebView>(R.id.TS_wvDCmensaje)
        if (esUrl) web.loadUrl(mensaje) else web.loadDataWithBaseURL(null, mensaje, "text/html", "utf-8", null)
        val btnAceptar = vista.findViewById<Button>(R.id.TS_btnDCaceptar)
        val btnCancelar = vista.findViewById<Button>(R.id.TS_btnDCcancelar)
        btnAceptar.text = txtAceptar
        btnCancelar.text = txtCancelar
        // dismiss runs before the action, so the dialog is already closing when the action starts,
        // for example when the action opens another dialog.
        btnAceptar.setOnClickListener { dismiss(); alAceptar() }
        btnCancelar.setOnClickListener { dismiss(); alCancelar() }
        return vista
    }
}
