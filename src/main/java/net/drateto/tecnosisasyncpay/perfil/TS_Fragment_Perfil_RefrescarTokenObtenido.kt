/*
 * Wraps the fragment's RespuestaGetTokenObtenida as a function value that receives the response
 * string.
 */
package net.drateto.tecnosisasyncpay.perfil

internal class TS_Fragment_Perfil_RefrescarTokenObtenido(private val receiver: TS_Fragment_Perfil) : Function1<String, Unit> {
    override fun invoke(response: String) = receiver.RespuestaGetTokenObtenida(response)
}
