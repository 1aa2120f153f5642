/*
 * Shows one bitmap under a title in a dialog that spans the screen width and closes from its close
 * icon. newInstance packs the bitmap and title into the fragment arguments. onCreate reads the
 * bitmap into imagen, and onCreateView inflates the layout and binds the image, title and close
 * button. onResume then resizes the window each time the dialog comes to the front.
 */
package net.drateto.tecnosisasyncpay.Dialogs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import net.drateto.tecnosisasyncpay.R

class TS_Dialog_Foto : DialogFragment() {

    companion object {
        private const val ARG_IMG: String = "img_bitmap"
        private const val TITULO:String = "tit"

        @JvmStatic
        fun newInstance(tit:String,bitmap: Bitmap): TS_Dialog_Foto {
            // The bitmap goes into the arguments as a Parcelable, so it is restored along with the
            // fragment when the system recreates it.
            return TS_Dialog_Foto().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_IMG,bitmap)
                    putString(TITULO,tit)
                }
            }
        }
    }

    private lateinit var img: ImageView
    private var imagen: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWidthToMatchParent()
        // Read here so it is ready before onCreateView runs. It stays null if no bitmap was
        // passed, and then the image view is left unset.
        imagen = arguments?.getParcelable(ARG_IMG)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume. Writing the params back to attributes is what makes the
        // window take the new width and height.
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
        var rootView: View = inflater.inflate(R.layout.ts_dialog_foto, container, false)
        img  =  rootView.findViewById(R.id.ts_imgdial)
        if (imagen!=null){
            img?.setImageBitmap(imagen)
        }
        txtTitulo = rootView.findViewById(R.id.TS_txtDMtitulo3)
        // The cast throws if the title argument is absent or is not a String, so the dialog has to
        // be built through newInstance.
        txtTitulo.text = arguments?.get(TITULO) as String
        btnCerrar = rootView.findViewById(R.id.TS_imgDMClose3)
        btnCerrar.setOnClickListener {
            dismiss()
        }
        return rootView
    }
    lateinit var txtTitulo:  TextView
    lateinit var btnCerrar:  ImageView
    /**
     * Sets the window to full width and content height. It does nothing while the dialog or its
     * window is still null.
     */
    fun DialogFragment.setupWidthToMatchParent() {
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, height)
    }
}
