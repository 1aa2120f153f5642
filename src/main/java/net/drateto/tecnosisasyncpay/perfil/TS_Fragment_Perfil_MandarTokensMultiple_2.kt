package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Routes a failed multiple-token send to the fragment's error handler, passing the Exception as
 * received.
 */
internal class TS_Fragment_Perfil_MandarTokensMultiple_2(fragment: Any) : FunctionReferenceImpl(1, fragment, TS_Fragment_Perfil::class.java, "RespuestaMandarTokenMultipleFallida", "RespuestaMandarTokenMultipleFallida(Ljava/lang/Exception;)V", 0), Function1<Exception, Unit> {
    override fun invoke(error: Exception) = (receiver as TS_Fragment_Perfil).RespuestaMandarTokenMultipleFallida(error)
}
