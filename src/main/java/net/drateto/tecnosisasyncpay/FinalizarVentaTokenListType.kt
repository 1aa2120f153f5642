/*
 * Gives Gson the generic type List<TS_TokenPar> for deserializing token lists.
 */
package net.drateto.tecnosisasyncpay

import com.google.gson.reflect.TypeToken
import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar

class FinalizarVentaTokenListType : TypeToken<List<TS_TokenPar>>() {}
