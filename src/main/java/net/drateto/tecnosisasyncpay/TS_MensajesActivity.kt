/*
 * Shows a title and message passed in the intent extras. When its button is pressed, it opens the
 * login screen if the "redir" extra is "login", or the main screen otherwise; in both cases it
 * clears the activities above the target and finishes itself.
 */
package net.drateto.tecnosisasyncpay

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class TS_MensajesActivity : TS_BaseActivity() {

    private lateinit var txtTitulo: TextView
    private lateinit var txtMensaje: TextView
    private lateinit var btnMensaje: TextView

    var redireccion = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ts_mensajes)

        txtTitulo= findViewById(R.id.ts_txtMensajeTitulo)
        txtMensaje= findViewById(R.id.TS_txtMensajeTexto)
        btnMensaje= findViewById(R.id.TS_btnMensajeBoton)



        var bundle: Bundle? = intent.extras
        if (bundle != null) {
            // Missing keys default to empty strings, so without "redir" the button leads to the
            // main screen.
            val mensaje = bundle.getString("mensaje", "")
            val titulo = bundle.getString("titulo", "")
            val redir = bundle.getString("redir", "")

            redireccion = redir!!

            txtTitulo.text = titulo
            txtMensaje.text = mensaje
        }

        btnMensaje.setOnClickListener {
            // Any value other than exactly "login", including the empty default, opens
            // TS_MainActivity.
            if(redireccion == "login") {
                val intent = Intent(applicationContext, TS_LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(applicationContext, TS_MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
        }
    }
}
