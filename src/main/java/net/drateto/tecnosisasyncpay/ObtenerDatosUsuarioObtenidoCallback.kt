/*
 * Passes a fetched user-data response string on to TS_RegistroActivity.VolleyDatosUsuarioObtenido.
 */
package net.drateto.tecnosisasyncpay

internal class ObtenerDatosUsuarioObtenidoCallback(private val receiver: TS_RegistroActivity) :
    (String) -> Unit {
    override fun invoke(retValue: String) {
        receiver.VolleyDatosUsuarioObtenido(retValue)
    }
}
