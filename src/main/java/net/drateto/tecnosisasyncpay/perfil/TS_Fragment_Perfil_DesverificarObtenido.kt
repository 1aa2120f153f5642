package net.drateto.tecnosisasyncpay.perfil

/**
 * Bound reference to the fragment's success handler for the unverify request.
 */
internal class TS_Fragment_Perfil_DesverificarObtenido(private val receiver: TS_Fragment_Perfil) : Function1<String, Unit> {
    /**
     * May run after the fragment left the screen; the handler must check state.
     */
    override fun invoke(response: String) = receiver.VolleyDesverificarObtenido(response)
}
