package net.drateto.tecnosisasyncpay.perfil

/**
 * Bound reference to the fragment's success handler for the unverify request; the receiver must be
 * a TS_Fragment_Perfil or the cast throws.
 */
internal class TS_Fragment_Perfil_DesverificarObtenido(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(response: String) = (receiver as TS_Fragment_Perfil).VolleyDesverificarObtenido(response)
}
