package net.drateto.tecnosisasyncpay.Leftovers

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Activity para realizar las firmas
 */

class TS_FirmarActivity : ComponentActivity() {

    /**
     * Screen for taking signatures, built with Compose.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The whole UI comes from PonerFirma.
        setContent {
            PonerFirma()
        }

    }

}
