/*
 * Passes a successful multiple-token response string to
 * TS_ReaderCardActivity.RespuestaMandarTokenMultipleObtenida.
 */
package net.drateto.tecnosisasyncpay

internal class MandarTokensMultipleObtenidoCallback(private val receiver: TS_ReaderCardActivity) :
    (String) -> Unit {
    override fun invoke(retValue: String) {
        receiver.RespuestaMandarTokenMultipleObtenida(retValue)
    }
}
