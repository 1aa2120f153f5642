/*
 * Displays the debug layout and adds no behaviour of its own beyond the standard activity
 * lifecycle.
 */
package net.drateto.tecnosisasyncpay

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class TS_DebugActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_fragment_debug)





    }

}
