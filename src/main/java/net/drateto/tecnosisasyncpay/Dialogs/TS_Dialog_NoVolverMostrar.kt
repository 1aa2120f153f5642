/*
 * Shows a closable dialog with a title and a WebView message, both read from the arguments that
 * newInstance sets. The message is loaded as a URL or rendered as inline HTML. A checkbox saves a
 * per-user boolean to encrypted shared preferences and records its key in a string set. Arguments
 * must come from newInstance, because onCreateView casts them to String.
 */
package net.drateto.tecnosisasyncpay.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

class TS_Dialog_NoVolverMostrar : DialogFragment() {

    lateinit var txtTitulo: TextView
    lateinit var btnCerrar: ImageView
    lateinit var txtMensaje: WebView
    lateinit var chkNoMostrar: CheckBox



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWidthToMatchParent()

    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {

        val layout = inflater.inflate(R.layout.ts_fragment_dialog_no_volver_mostrar, container, false)

        txtTitulo=layout.findViewById(R.id.TS_txtDMtitulo3)
        txtMensaje=layout.findViewById(R.id.TS_imgDMmensaje3)
        btnCerrar=layout.findViewById(R.id.TS_imgDMClose3)
        chkNoMostrar=layout.findViewById(R.id.ts_chkDMnoMostrar3)

        // The cast throws if arguments or this entry is missing.
        val msg= arguments?.get(MENSAJE) as String

        // newInstance defaults ESURL to false, so the message is treated as HTML unless the caller
        // passes true.
        if(arguments?.getBoolean(ESURL)==true){
            txtMensaje.loadUrl(msg)
        }
        else{
            txtMensaje.loadDataWithBaseURL(null,msg, "text/html","utf-8",null)
        }

        txtTitulo.text=arguments?.get(TITULO) as String


        btnCerrar.setOnClickListener {
            dismiss()
        }

        // This runs on every toggle, so unchecking stores false but leaves the key in the set.
        chkNoMostrar.setOnCheckedChangeListener{ _, isChecked ->
            var idCheck = arguments?.get(IDCHECK) as String
            // Appending the login key scopes the choice to each user: id "promo" with key "42"
            // becomes "promo42". This throws if credencialesLogin is null.
            idCheck+=TS_GlobalAplication.credencialesLogin!!.key
            TS_GlobalAplication.encryptedSharedPref.edit().putBoolean(
                idCheck, isChecked
            ).commit()
            // The set is read, extended and written back, so re-adding an existing key changes
            // nothing.
            val listaCheckAlmacenados = TS_GlobalAplication.encryptedSharedPref.getStringSet("idsNoMostrar", mutableSetOf())!!
            listaCheckAlmacenados.add(idCheck)
            TS_GlobalAplication.encryptedSharedPref.edit().putStringSet(
                "idsNoMostrar", listaCheckAlmacenados
            ).commit()
        }



        return layout
    }




    companion object {
        private const val MENSAJE = "msg"
        private const val TITULO = "tit"
        private const val IDCHECK = "idCheck"
        private const val ESURL = "esUrl"


        @JvmStatic
        fun newInstance(tit:String, msg:String, idCheck:String, esurl:Boolean=false) =
            TS_Dialog_NoVolverMostrar().apply {
                arguments = bundleOf(MENSAJE to msg,IDCHECK to idCheck,TITULO to tit,ESURL to esurl)
            }
    }
    /**
     * If no dialog exists yet, the dialog?. chain makes this do nothing.
     */
    fun DialogFragment.setupWidthToMatchParent() {
        dialog?.apply {
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
