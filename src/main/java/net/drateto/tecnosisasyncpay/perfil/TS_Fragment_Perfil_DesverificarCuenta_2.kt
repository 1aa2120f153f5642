package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the fragment's failure handler for the unverify request; it passes the
 * Exception through unchanged.
 */
internal class TS_Fragment_Perfil_DesverificarCuenta_2(fragment: Any) : FunctionReferenceImpl(1, fragment, TS_Fragment_Perfil::class.java, "VolleyDesverificarFallido", "VolleyDesverificarFallido(Ljava/lang/Exception;)V", 0), Function1<Exception, Unit> {
    override fun invoke(error: Exception) = (receiver as TS_Fragment_Perfil).VolleyDesverificarFallido(error)
}
