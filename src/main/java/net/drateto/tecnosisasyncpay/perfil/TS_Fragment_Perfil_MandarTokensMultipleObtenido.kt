package net.drateto.tecnosisasyncpay.perfil

/**
 * Routes the multiple-token send response string to the fragment.
 */
internal class TS_Fragment_Perfil_MandarTokensMultipleObtenido(private val receiver: TS_Fragment_Perfil) : Function1<String, Unit> {
    /**
     * Can be called after detach; the handler has to check fragment state.
     */
    override fun invoke(response: String) = receiver.RespuestaMandarTokenMultipleObtenida(response)
}
