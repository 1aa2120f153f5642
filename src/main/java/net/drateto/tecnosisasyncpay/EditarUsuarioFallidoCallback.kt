package net.drateto.tecnosisasyncpay

/**
 * Forwards the exception from a failed user edit to the registration activity.
 */
internal class EditarUsuarioFallidoCallback(private val receiver: TS_RegistroActivity) :
    (Exception) -> Unit {
    override fun invoke(retValue: Exception) {
        receiver.VolleyEditarUsuarioFallido(retValue)
    }
}
