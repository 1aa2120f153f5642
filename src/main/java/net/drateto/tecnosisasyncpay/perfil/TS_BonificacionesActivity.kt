/*
 * Shows a two-option radio screen and saves whether TS_rbBonifMenos30 is checked as the
 * "bonificaciones" boolean in the bundle of incoming extras. The next button forwards that bundle
 * to TS_LecturaDNIeActivity when the option is checked, otherwise to TS_DatosPersonalesActivity.
 * The EMTUSA app model also changes the theme, logo and background.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

class TS_BonificacionesActivity : TS_BaseActivity() {

    private var bundle: Bundle = Bundle()
    private lateinit var btnSiguiente: Button
    private lateinit var radioMas30: RadioButton
    private lateinit var radioMenos30: RadioButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // setTheme has to run before setContentView so the inflated views take the EMTUSA style.
        if( TS_GlobalAplication.modeloApp == "EMTUSA" ) {
            setTheme(R.style.TSTheme_EmtusaAsyncPay)
        }

        setContentView(R.layout.activity_ts_bonificaciones)

        if ( TS_GlobalAplication.modeloApp == "EMTUSA"){
            val ivLogo = findViewById<ImageView>(R.id.TS_imagenLogo)
            ivLogo.setImageResource(R.drawable.emtusalogo)

            val ivFondo = findViewById<ImageView>(R.id.TS_FondoApp)
            ivFondo.setImageResource(R.drawable.fondoemtusa)


        }

        btnSiguiente = findViewById(R.id.TS_btnSiguiente)
        radioMenos30 = findViewById(R.id.TS_rbBonifMenos30)
        radioMas30 = findViewById(R.id.TS_rbBonifMas30)



        // Reusing the received extras carries values from earlier screens forward; with no extras
        // an empty bundle is sent.
        val extras = intent.extras
        if (extras != null) {
            bundle = extras;
        }
        btnSiguiente.setOnClickListener {
            // With neither radio checked this stores false, and the flow goes to the personal-data
            // screen.
            bundle.putBoolean( "bonificaciones", radioMenos30.isChecked)

            var intentDatos = Intent(it.context, TS_DatosPersonalesActivity::class.java)
            if (radioMenos30.isChecked){
                intentDatos = Intent(applicationContext, TS_LecturaDNIeActivity::class.java)
            }
            intentDatos.putExtras(bundle);
            startActivity(intentDatos)

        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
}
