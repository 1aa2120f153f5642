/*
 * Passes a successful token response string on to TS_ReaderCardActivity.SolicitarGetTokenObtenido.
 */
package net.drateto.tecnosisasyncpay

internal class SolicitarTokenObtenidoCallback(private val receiver: TS_ReaderCardActivity) :
    (String) -> Unit {
    override fun invoke(retValue: String) {
        receiver.SolicitarGetTokenObtenido(retValue)
    }
}
