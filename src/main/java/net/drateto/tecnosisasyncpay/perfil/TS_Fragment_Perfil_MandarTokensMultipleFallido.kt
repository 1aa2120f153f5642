/*
 * Passes the Exception from a failed multiple-token send to the fragment's
 * RespuestaMandarTokenMultipleFallida handler.
 */
package net.drateto.tecnosisasyncpay.perfil

internal class TS_Fragment_Perfil_MandarTokensMultipleFallido(private val receiver: TS_Fragment_Perfil) : Function1<Exception, Unit> {
    override fun invoke(error: Exception) = receiver.RespuestaMandarTokenMultipleFallida(error)
}
