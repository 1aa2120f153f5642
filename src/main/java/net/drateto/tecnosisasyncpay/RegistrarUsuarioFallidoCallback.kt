/*
 * Forwards a failed user-registration exception to
 * TS_RegistroActivity.VolleyRegistrarUsuarioFallido.
 */
package net.drateto.tecnosisasyncpay

internal class RegistrarUsuarioFallidoCallback(private val receiver: TS_RegistroActivity) : (Exception) -> Unit {
    override fun invoke(retValue: Exception) {
        receiver.VolleyRegistrarUsuarioFallido(retValue)
    }
}
