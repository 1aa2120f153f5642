package net.drateto.tecnosisasyncpay.perfil

/**
 * Routes the multiple-token send response string to the fragment; the receiver is cast to
 * TS_Fragment_Perfil on every call.
 */
internal class TS_Fragment_Perfil_MandarTokensMultipleObtenido(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(response: String) = (receiver as TS_Fragment_Perfil).RespuestaMandarTokenMultipleObtenida(response)
}
