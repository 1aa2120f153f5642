/*
 * Launches TS_LecturaDNIeActivity from the profile fragment when called with no arguments, passing
 * the boolean extra "editar" as true.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Intent
import kotlin.jvm.internal.Lambda

internal class TS_Fragment_Perfil_AbrirLecturaDNIe(private val fragment: TS_Fragment_Perfil) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (fragment.isAdded) {
            // Returns early without a context, because requireContext would otherwise throw.
            if (fragment.context == null) return
            val intent = Intent(fragment.requireContext(), TS_LecturaDNIeActivity::class.java)
            intent.putExtra("editar", true)
            fragment.startActivity(intent)
        }
    }
}
