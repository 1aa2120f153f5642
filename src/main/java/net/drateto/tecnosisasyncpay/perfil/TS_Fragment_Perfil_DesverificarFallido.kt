/*
 * Wraps the fragment's VolleyDesverificarFallido as a function value that receives the request's
 * Exception.
 */
package net.drateto.tecnosisasyncpay.perfil

internal class TS_Fragment_Perfil_DesverificarFallido(private val receiver: TS_Fragment_Perfil) : Function1<Exception, Unit> {
    override fun invoke(error: Exception) = receiver.VolleyDesverificarFallido(error)
}
