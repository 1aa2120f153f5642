/*
 * Passes a successful user-edit response string on to
 * TS_RegistroActivity.VolleyEditarUsuarioObtenido.
 */
package net.drateto.tecnosisasyncpay

internal class EditarUsuarioObtenidoCallback(private val receiver: TS_RegistroActivity) :
    (String) -> Unit {
    override fun invoke(retValue: String) {
        receiver.VolleyEditarUsuarioObtenido(retValue)
    }
}
