package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the fragment's success handler for the unverify request; the receiver must be
 * a TS_Fragment_Perfil or the cast throws.
 */
internal class TS_Fragment_Perfil_DesverificarCuenta_1(fragment: Any) : FunctionReferenceImpl(1, fragment, TS_Fragment_Perfil::class.java, "VolleyDesverificarObtenido", "VolleyDesverificarObtenido(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(response: String) = (receiver as TS_Fragment_Perfil).VolleyDesverificarObtenido(response)
}
