/*
 * Shows a confirmation dialog warning that the action cannot be undone. Confirming calls the
 * fragment's DesverificarCuenta, and cancelling runs an empty lambda.
 */
package net.drateto.tecnosisasyncpay.perfil

import kotlin.jvm.internal.Lambda
import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_Confirmar

internal class TS_Fragment_Perfil_ConfirmarAnularVerificacion(private val fragment: TS_Fragment_Perfil) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Shown through parentFragmentManager under the tag "ConfirmacionDialog".
        TS_Dialog_Confirmar("Anular Verificación", "<b style=\"color:#FF5F15\">ADVERTENCIA:</b> Esta acción no puede deshacerse.<br><br>¿Está seguro de querer anular la Verificación?", false, "Confirmar", "Cancelar", { fragment.DesverificarCuenta() }, {}).show(fragment.parentFragmentManager, "ConfirmacionDialog")
    }
}
