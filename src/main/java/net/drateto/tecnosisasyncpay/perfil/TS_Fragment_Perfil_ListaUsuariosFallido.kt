/*
 * Wraps the fragment's VolleyListaUsuariosFallido as a function value that receives the request's
 * Exception.
 */
package net.drateto.tecnosisasyncpay.perfil

internal class TS_Fragment_Perfil_ListaUsuariosFallido(private val receiver: TS_Fragment_Perfil) : Function1<Exception, Unit> {
    override fun invoke(error: Exception) = receiver.VolleyListaUsuariosFallido(error)
}
