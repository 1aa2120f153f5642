package net.drateto.tecnosisasyncpay.perfil

/**
 * Success callback for the token refresh request, forwarding the response string to the fragment.
 */
internal class TS_Fragment_Perfil_RefrescarTokenObtenido(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(response: String) = (receiver as TS_Fragment_Perfil).RespuestaGetTokenObtenida(response)
}
