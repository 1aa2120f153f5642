package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Routes the multiple-token send response string to the fragment; the receiver is cast to
 * TS_Fragment_Perfil on every call.
 */
internal class TS_Fragment_Perfil_MandarTokensMultiple_1(fragment: Any) : FunctionReferenceImpl(1, fragment, TS_Fragment_Perfil::class.java, "RespuestaMandarTokenMultipleObtenida", "RespuestaMandarTokenMultipleObtenida(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(response: String) = (receiver as TS_Fragment_Perfil).RespuestaMandarTokenMultipleObtenida(response)
}
