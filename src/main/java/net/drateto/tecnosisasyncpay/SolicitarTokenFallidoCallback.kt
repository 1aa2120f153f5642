/*
 * Forwards a failed token request's exception to TS_ReaderCardActivity.SolicitarGetTokenFallido.
 */
package net.drateto.tecnosisasyncpay

internal class SolicitarTokenFallidoCallback(private val receiver: TS_ReaderCardActivity) :
    (Exception) -> Unit {
    override fun invoke(retValue: Exception) {
        receiver.SolicitarGetTokenFallido(retValue)
    }
}
