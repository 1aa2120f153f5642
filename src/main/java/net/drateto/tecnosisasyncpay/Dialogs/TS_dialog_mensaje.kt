/*
 * Shows a plain message dialog: newInstance stores the title and text in the fragment arguments,
 * onCreateView copies them into two TextViews, and the accept button only dismisses the dialog.
 */
package net.drateto.tecnosisasyncpay.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import net.drateto.tecnosisasyncpay.R

/**
 * Message dialog: a title, a text and the button that closes it.
 */
class TS_dialog_mensaje : DialogFragment() {

    companion object {
        private const val TITULO = "titulo"
        private const val MENSAJE = "mensaje"

        @JvmStatic
        fun newInstance(titulo: String, mensaje: String): TS_dialog_mensaje =
            TS_dialog_mensaje().apply { arguments = bundleOf(TITULO to titulo, MENSAJE to mensaje) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vista = inflater.inflate(R.layout.ts_dialog_mensaje, container, false)
        // A missing argument yields null, which the TextView shows as empty text.
        vista.findViewById<TextView>(R.id.TS_txtDialogTitulo).text = arguments?.getString(TITULO)
        vista.findViewById<TextView>(R.id.TS_txtDialogMensaje).text = arguments?.getString(MENSAJE)
        vista.findViewById<Button>(R.id.TS_btnDialogAceptar).setOnClickListener { dismiss() }
        return vista
    }
}
