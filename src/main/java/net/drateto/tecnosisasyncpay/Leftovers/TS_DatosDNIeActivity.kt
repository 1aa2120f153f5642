/*
 * Displays results handed in through the launching intent's extras: two JPEG 2000 byte arrays are
 * decoded into bitmaps for the photo and signature views, byte strings and six millisecond timings
 * are shown as text along with their sum, and three HTML strings are rendered in web views.
 * onCreate binds every view first, then fills them from the extras, then wires the buttons. Cancel
 * simply closes, while Save hands RESULT_OK plus a boolean extra back to the caller.
 */
package net.drateto.tecnosisasyncpay.Leftovers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.gemalto.jp2.JP2Decoder

import net.drateto.tecnosisasyncpay.R

class TS_DatosDNIeActivity : Activity() {

    /**
     * Every lateinit view below is assigned in onCreate; reading one before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btncancelar : Button
    lateinit var btnguardar : Button
    lateinit var txtFirma : ImageView
    lateinit var txtFoto : ImageView
    lateinit var txtBytesFoto : TextView
    lateinit var txtBytesFirma : TextView
    lateinit var txtMilisInit : TextView
    lateinit var txtG1 : TextView
    lateinit var txtG2 : TextView
    lateinit var txtG7 : TextView
    lateinit var txtG11 : TextView
    lateinit var txtG13 : TextView
    lateinit var txtTotal : TextView
    lateinit var wvG1 : WebView
    lateinit var wvG11 : WebView
    lateinit var wvG13 : WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the findViewById calls below, otherwise they have no
        // views to find.
        setContentView(R.layout.activity_datos_dnie)
        setTitle("Datos DNI Obtenidos")

        btncancelar = this.findViewById(R.id.TS_btnCancelarDNIe)
        btnguardar = this.findViewById(R.id.TS_btnGuardarDNIe)
        txtFirma = this.findViewById(R.id.txtFirma)
        txtFoto = this.findViewById(R.id.txtFoto)
        txtBytesFoto = this.findViewById(R.id.txtBytesFoto)
        txtBytesFirma = this.findViewById(R.id.txtBytesFirma)
        txtMilisInit = this.findViewById(R.id.txtMilisInit)
        txtG1 = this.findViewById(R.id.txtMilisG1)
        txtG2 = this.findViewById(R.id.txtMilisG2)
        txtG7 = this.findViewById(R.id.txtMilisG7)
        txtG11 = this.findViewById(R.id.txtMilisG11)
        txtG13 = this.findViewById(R.id.txtMilisG13)
        txtTotal = this.findViewById(R.id.txtTotalMilis)
        wvG1 = this.findViewById(R.id.wvG1)
        wvG11 = this.findViewById(R.id.wvG11)
        wvG13 = this.findViewById(R.id.wvG13)

        // The display block runs only when the intent carries extras; without them the views keep
        // their layout defaults, but the buttons are still wired below.
        intent.extras?.let { bundle ->

            val jp2KFoto : ByteArray? = bundle.getByteArray("foto")
            val jp2KFirma : ByteArray? = bundle.getByteArray("firma")

            // Photo and signature are decoded separately, and each resulting bitmap is set
            // directly on its ImageView.
            val yourBitmap = JP2Decoder(jp2KFoto).decode()
            txtFoto.setImageBitmap(yourBitmap)

            val yourBitmap2 = JP2Decoder(jp2KFirma).decode()
            txtFirma.setImageBitmap(yourBitmap2)

            // "No Obtenida" is shown when the key is absent from the bundle.
            txtBytesFoto.text = bundle.getString("bytesFoto","No Obtenida")
            txtBytesFirma.text = bundle.getString("bytesFirma","No Obtenida")

            // Missing timings default to 0, so they add nothing to the total.
            val milisInit = bundle.getLong("milisInit",0L)
            val milisG1 = bundle.getLong("milisG1",0L)
            val milisG2 = bundle.getLong("milisG2",0L)
            val milisG7 = bundle.getLong("milisG7",0L)
            val milisG11 = bundle.getLong("milisG11",0L)
            val milisG13 = bundle.getLong("milisG13",0L)

            txtMilisInit.text = "$milisInit ms"
            txtG1.text = "$milisG1 ms"
            txtG2.text = "$milisG2 ms"
            txtG7.text = "$milisG7 ms"
            txtG11.text = "$milisG11 ms"
            txtG13.text = "$milisG13 ms"
            // The total is a plain sum of the six values, e.g. 120 + 40 + 30 + 25 + 200 + 310
            // gives "725 ms".
            txtTotal.text = "${milisInit + milisG1 + milisG2 + milisG7 + milisG11 + milisG13} ms"

            // The HTML is passed as a string with a null base URL; a missing key falls back to the
            // default given here.
            wvG1.loadDataWithBaseURL(null, bundle.getString("htmlG1",""), "text/html", "utf-8", null)
            wvG11.loadDataWithBaseURL(null, bundle.getString("htmlG11",""), "text/html", "utf-8", null)
            wvG13.loadDataWithBaseURL(null, bundle.getString("htmlG13",""), "text/html", "utf-8", null)

        }

        // Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
        btncancelar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        btnguardar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // setResult has to run before finish for the caller to receive RESULT_OK and the
                // "potato" extra.
                val returnIntent = Intent()
                returnIntent.putExtra("potato", true)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        })

    }

}
