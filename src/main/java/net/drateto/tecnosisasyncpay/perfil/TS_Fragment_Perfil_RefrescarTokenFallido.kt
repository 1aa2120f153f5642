/*
 * Wraps the fragment's RespuestaGetTokenFallida as a function value that receives the request's
 * Exception.
 */
package net.drateto.tecnosisasyncpay.perfil

internal class TS_Fragment_Perfil_RefrescarTokenFallido(private val receiver: TS_Fragment_Perfil) : Function1<Exception, Unit> {
    override fun invoke(error: Exception) = receiver.RespuestaGetTokenFallida(error)
}
