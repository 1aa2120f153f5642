/*
 * A Gson TypeToken subclass that keeps the generic List<TS_UsuarioVinculado> type for
 * deserialization.
 */
package net.drateto.tecnosisasyncpay.perfil

import com.google.gson.reflect.TypeToken
import net.drateto.tecnosisasyncpay.Objects.TS_UsuarioVinculado

class TS_Fragment_Perfil_UsuariosVinculadosListType : TypeToken<List<TS_UsuarioVinculado>?>() {
}
