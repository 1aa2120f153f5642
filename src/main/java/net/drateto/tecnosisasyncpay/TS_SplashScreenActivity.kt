package net.drateto.tecnosisasyncpay

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Entrada del módulo de pago desde la app de transporte (extras Idioma y ActivityRetorno). */
class TS_SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
