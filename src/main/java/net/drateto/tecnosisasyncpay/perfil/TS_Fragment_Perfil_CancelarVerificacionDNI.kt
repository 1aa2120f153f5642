/*
 * Stateless singleton no-argument callback whose invocation has no effect.
 */
package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.Lambda

internal object TS_Fragment_Perfil_CancelarVerificacionDNI : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
    }
}
