package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Success callback for the user data request, delegating the raw response string to the fragment.
 */
internal class TS_Fragment_Perfil_ObtenerDatosUsuario_1(fragment: Any) : FunctionReferenceImpl(1, fragment, TS_Fragment_Perfil::class.java, "VolleyDatosUsuarioObtenido", "VolleyDatosUsuarioObtenido(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(response: String) = (receiver as TS_Fragment_Perfil).VolleyDatosUsuarioObtenido(response)
}
