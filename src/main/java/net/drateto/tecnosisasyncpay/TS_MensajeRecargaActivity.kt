/*
 * Shows the outcome of a top-up from the values passed in the launching intent. onCreate first
 * calls InicializarVariables, which binds the views and loads the stored login key. It then reads
 * the extras and chooses one of two views. The success view also updates the shared saldoUsuario
 * balance and saves it under "saldo" plus the login key. The error view shows a message built from
 * the errors list or the infoSPMT fields. Both the button and the back action go through
 * Finalizar, which returns to TS_MainActivity.
 */
package net.drateto.tecnosisasyncpay

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.Login
import net.drateto.tecnosisasyncpay.Objects.TS_Util.AppEnDebug
import net.drateto.tecnosisasyncpay.Objects.TS_Util.PuedeDebugAvanzado
import net.drateto.tecnosisasyncpay.Objects.TS_Util.SaldoDecimal
import net.drateto.tecnosisasyncpay.Objects.TS_Util.getUrl
import net.drateto.tecnosisasyncpay.Objects.TS_Util.stringDateToDateParse
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.encryptedSharedPref
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.saldoUsuario
import net.drateto.tecnosisasyncpay.TS_GlobalAplication.Companion.usuarioActual

class TS_MensajeRecargaActivity : TS_BaseActivity() {
    private lateinit var imgBorde: ImageView
    private lateinit var imgIcono: ImageView
    private lateinit var txtInfo: TextView
    private lateinit var txtIdentificador: TextView
    private lateinit var txtNumDoc: TextView
    private lateinit var txtImporte: TextView
    private lateinit var txtSaldoAnt: TextView
    private lateinit var txtSaldoAct: TextView
    private lateinit var txtFecha: TextView
    private lateinit var cvSaldo: CardView
    private lateinit var txtTiempoProc: TextView

    private lateinit var btnFinalizar: Button

    var url = ""
    var estado = 0
    var numeroDocumento = ""
    var referenciaPago = ""
    var importe = 0
    var errores = ""
    var fechaHoraTs = ""
    var infoSPMT_sdo = 0

    var saldoAct = 0
    var saldoAnt = 0
    var nif = ""
    var key = ""

    var fecha = ""
    private lateinit var login: Login

    var infoSPMT_fec = ""
    var infoSPMT_coderr = ""
    var infoSPMT_descerr = ""
    var infoSPMT_msj = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ts_mensaje_recarga)

        BarUtils.AjustarStatusBar(this, getColor(R.color.TS_CTdarkgreen), findViewById(R.id.main))

        title = "Recarga Realizada"

        // This must run before the click listener and the extras handling, because it binds the
        // lateinit views and sets key, which the balance write below needs.
        InicializarVariables()

        btnFinalizar.setOnClickListener { Finalizar() }

        estado = intent.getIntExtra("estado", 0)
        // The string template turns a missing extra into the text "null", and replace then removes
        // it, so an absent value becomes an empty string.
        numeroDocumento = "${intent.getStringExtra("numeroDocumentoADASURNET")}".replace("null", "")
        referenciaPago = "${intent.getStringExtra("referenciaPagoTS")}".replace("null", "")
        importe = intent.getIntExtra("importe", 0)
        // errores keeps the text "null" when the extra is absent, and that text is not "[]", so it
        // goes through the list-splitting branch below.
        errores = "${intent.getStringExtra("errores")}"
        fechaHoraTs = "${intent.getStringExtra("fechaHoraTS")}".replace("null", "")
        nif ="${intent.getStringExtra("nif")}"
        infoSPMT_fec = "${intent.getStringExtra("infoSPMT_fec")}"
        infoSPMT_coderr = "${intent.getStringExtra("infoSPMT_coderr")}"
        infoSPMT_descerr = "${intent.getStringExtra("infoSPMT_descerr")}"
        infoSPMT_msj = "${intent.getStringExtra("infoSPMT_msj")}"
        // ResponderApp("OK") and efectuarPago do not send the new balance: the top-up is added to it.
        infoSPMT_sdo = intent.getIntExtra("infoSPMT_sdo", saldoUsuario + importe)


        // Only estado 101 takes the completed branch; inside it, the "res" extra (default true)
        // separates success from cancellation.
        if(estado == 101) {
            if(intent.getBooleanExtra("res", true)) {
                //Recarga exitosa
                saldoAnt = saldoUsuario
                saldoAct = infoSPMT_sdo
                saldoUsuario = infoSPMT_sdo

                // commit writes synchronously, so the new balance is stored before the screen is
                // shown; key ties the entry to the logged-in account.
                encryptedSharedPref.edit().putInt("saldo$key", infoSPMT_sdo).commit()
                fecha = fechaHoraTs
                MostrarMensajeExito()
            } else {
                MostrarMensajeError("Cancelado por el usuario")
            }
        } else {
            if (errores != "[]") {
                // Turns an array text such as ["A","B"] into the items A and B: it strips the
                // opening and closing bracket-quote pairs, then splits on the quote-comma-quote
                // separator.
                val listaErrores = errores.replace("[\"", "").replace("\"]", "").split("\",\"")
                val iteraciones = listaErrores.size
                var erroresFormateados = ""
                for (i in 0 until iteraciones) {
                    // Each error ends with a newline, so a two-item list gives "A\nB\n".
                    erroresFormateados += listaErrores[i] + "\n"
                }
                MostrarMensajeError(erroresFormateados)
            } else {
                // infoSPMT_coderr holds the text "null" when its extra was missing, so this
                // compares against that text, not against a Kotlin null.
                if(infoSPMT_coderr != "null") {
                    MostrarMensajeError("Ha ocurrido un error. $infoSPMT_descerr")
                } else {
                    MostrarMensajeError("Ha ocurrido un error inesperado")
                }
            }
        }
        // The timing text appears only when the user's profile allows advanced debug and the app
        // is in debug; usuarioActual must be set, or !! throws.
        if(PuedeDebugAvanzado(usuarioActual!!.perfil) && AppEnDebug()) {
            txtTiempoProc.visibility = View.VISIBLE
            txtTiempoProc.text = intent.getStringExtra("mensaje")
        }

        // Sends the system back action through Finalizar, so back lands on the main screen just as
        // the button does.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                Finalizar()
            }
        })
    }

    fun BackPressed() {
        super.onBackPressed()
        Finalizar()
    }

    fun Finalizar() {
        val intent = Intent(this, TS_MainActivity::class.java)
        // With CLEAR_TOP, if TS_MainActivity is already in the task, the activities above it are
        // closed, so the top-up screens do not stay on the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    fun MostrarMensajeExito() {
        txtInfo.text = "Recarga realizada con éxito"
        // A positive amount gets an explicit plus sign; zero and negative amounts are shown as
        // SaldoDecimal formats them.
        if(importe > 0) {
            txtImporte.text = "+" + SaldoDecimal(importe, true)
        } else {
            txtImporte.text = SaldoDecimal(importe, true)
        }
        txtSaldoAnt.text = SaldoDecimal(saldoAnt, true)
        txtSaldoAct.text = SaldoDecimal(saldoAct, true)
        if(fechaHoraTs != "null") {
            txtIdentificador.text = numeroDocumento
        } else {
            txtIdentificador.text = "0"
        }
        // fecha is set only on the success path and stays empty when no timestamp arrived; in that
        // case the date field keeps its layout text.
        if(fecha != "") {
            txtFecha.text = stringDateToDateParse(fecha)
        }

        // A missing extra gives an empty string through the same "null" stripping.
        txtNumDoc.text = "${intent.getStringExtra("095")}".replace("null", "")

    }

    fun MostrarMensajeError(error: String) {
        // Switches to the cancelled look: a red cross icon, a hidden balance card, and the message
        // in txtInfo.
        title = "Recarga Cancelada"
        imgBorde.setImageResource(R.drawable.img_bad)
        imgIcono.setImageResource(R.drawable.ic_baseline_close_24)
        imgIcono.setColorFilter(Color.argb(255, 255, 3, 62))
        txtInfo.text = error
        cvSaldo.visibility = View.GONE
    }

    fun InicializarVariables () {

        url = getUrl()

        // The login JSON in encrypted preferences supplies the key that names this user's saved
        // balance entry.
        val sLogin = encryptedSharedPref.getString("login", "")
        login = Gson().fromJson(sLogin, Login::class.java)
        key = login.key

        imgBorde = findViewById(R.id.ts_imgMR)
        imgIcono = findViewById(R.id.ts_imgMRico)
        txtInfo = findViewById(R.id.ts_txtMRInfo)
        cvSaldo = findViewById(R.id.TS_cvMRdatos)
        txtIdentificador = findViewById(R.id.ts_txtMRcodigo)
        txtNumDoc = findViewById(R.id.ts_txtMRnumdoc)
        txtImporte = findViewById(R.id.ts_txtMRImporte)
        txtSaldoAnt = findViewById(R.id.ts_txtMRsaldoAnt)
        txtSaldoAct = findViewById(R.id.ts_txtMRsaldoAct)
        txtFecha = findViewById(R.id.ts_txtMRfecha)
        btnFinalizar = findViewById(R.id.ts_btnMRfin)
        txtTiempoProc = findViewById(R.id.TS_txtTiempoProc)
    }


}
