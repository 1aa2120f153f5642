/*
 * Passes a successful registration response string on to
 * TS_RegistroActivity.VolleyRegistrarUsuarioObtenido.
 */
package net.drateto.tecnosisasyncpay

internal class RegistrarUsuarioObtenidoCallback(private val receiver: TS_RegistroActivity) : (String) -> Unit {
    override fun invoke(retValue: String) {
        receiver.VolleyRegistrarUsuarioObtenido(retValue)
    }
}
