/*
 * Forwards a failed multiple-token send's exception to
 * TS_ReaderCardActivity.RespuestaMandarTokenMultipleFallida.
 */
package net.drateto.tecnosisasyncpay

internal class MandarTokensMultipleFallidoCallback(private val receiver: TS_ReaderCardActivity) :
    (Exception) -> Unit {
    override fun invoke(retValue: Exception) {
        receiver.RespuestaMandarTokenMultipleFallida(retValue)
    }
}
