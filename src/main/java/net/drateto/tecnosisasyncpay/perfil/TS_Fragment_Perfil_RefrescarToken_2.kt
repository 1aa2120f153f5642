package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Failure callback for the token refresh request, forwarding the Exception to the fragment.
 */
internal class TS_Fragment_Perfil_RefrescarToken_2(fragment: Any) : FunctionReferenceImpl(1, fragment, TS_Fragment_Perfil::class.java, "RespuestaGetTokenFallida", "RespuestaGetTokenFallida(Ljava/lang/Exception;)V", 0), Function1<Exception, Unit> {
    override fun invoke(error: Exception) = (receiver as TS_Fragment_Perfil).RespuestaGetTokenFallida(error)
}
