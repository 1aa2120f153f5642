/*
 * Forwards a failed user-data fetch's exception to TS_RegistroActivity.VolleyDatosUsuarioFallido.
 */
package net.drateto.tecnosisasyncpay

internal class ObtenerDatosUsuarioFallidoCallback(private val receiver: TS_RegistroActivity) : (Exception) -> Unit {
    override fun invoke(retValue: Exception) {
        receiver.VolleyDatosUsuarioFallido(retValue)
    }
}
