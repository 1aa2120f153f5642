package net.drateto.tecnosisasyncpay.Objects

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import net.drateto.tecnosissaldo.Objects.TS_Bonif

/**
 * Parcelable through the Parcelize plugin, so the generated parcel code follows the constructor
 * properties. Adding or reordering a property changes what is written and read.
 */
@Parcelize
data class TS_Billete(
    val id: Int,            // Id del billete comprado
    val fecha: String,      // Fecha del billete comprado yyyyMMdd
    val tipo: String,       // Tipo de billete comprado
    val fechamov: String,   // Fecha y hora del ultimo movimiento del bonobús yyyyMMdd_HHmm
    val titulo: String,     // Numero de bonobús
    val nomtit: String,     // Nombre del bonobús
    val saldoant: Int,      // Saldo del Bonobús antes del billete
    val importe: Int,       // Importe del billete
    val saldo: Int,         // Saldo despues del billete
    val concepto: String,   // Concepto de la transaccion
    val codexp: String,     // Código de la expedicion
    val codlin: Int,        // Código de la linea
    val nomlin: String,     // Nombre de la línea
    val codori: Int,        // Código de la parada de origen
    val nomori: String,     // Nombre de la parada de origen
    val zori: String,       // Zona de la parada de origen
    val coddes: Int,        // Código de la parada de destino
    val nomdes: String,     // Nombre de la parada de destino
    val zdes: String,       // Zona de la parada de destino
    val saltos: Int,        // Numero de saltos del billete
    val etapa: Int,         // Etapa maxima permitida
    val juntos: Int,        // Numero de billetes juntos permitidos
    val infotxt: String?,   // Informacion del bonobús
    val bonif: Array<TS_Bonif>?, // Bonificación de zonas o tiempo
    val idanu: Int?,        // Anulación de bonificacion
    val tipoanu: Int?,      // Anulación de bonificacion
    val numbil: Long,       // Número del billete
): Parcelable {

    // Each field folds in as result = 31 * result + fieldHash, in the property order. Int overflow
    // just wraps around and does not throw.
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + fecha.hashCode()
        result = 31 * result + tipo.hashCode()
        result = 31 * result + fechamov.hashCode()
        result = 31 * result + titulo.hashCode()
        result = 31 * result + nomtit.hashCode()
        result = 31 * result + saldoant
        result = 31 * result + importe
        result = 31 * result + saldo
        result = 31 * result + concepto.hashCode()
        result = 31 * result + codexp.hashCode()
        result = 31 * result + codlin
        result = 31 * result + nomlin.hashCode()
        result = 31 * result + codori
        result = 31 * result + nomori.hashCode()
        result = 31 * result + zori.hashCode()
        result = 31 * result + coddes
        result = 31 * result + nomdes.hashCode()
        result = 31 * result + zdes.hashCode()
        result = 31 * result + saltos
        result = 31 * result + etapa
        result = 31 * result + juntos
        result = 31 * result + (infotxt?.hashCode() ?: 0)
        // The array's elements are hashed, not its identity, so two arrays with the same bonuses
        // give the same hash. A null array adds 0.
        result = 31 * result + (bonif?.contentHashCode() ?: 0)
        // A null idanu or tipoanu adds 0, the same as an explicit value of 0.
        result = 31 * result + (idanu ?: 0)
        result = 31 * result + (tipoanu ?: 0)
        // A Long hash mixes the upper and lower 32 bits, so a large numbil still changes the
        // result.
        result = 31 * result + numbil.hashCode()
        return result
    }
}
