/*
 * Turns one positional string array into a serializable ticket record. The constructor reads
 * codes, names, zones, fare and amount from fixed indices, parses index 2 as a packed timestamp
 * into sal, and copies an optional index 14 into fechaBillete and fechaBilleteLong. Other fields
 * keep their declared defaults until callers set them.
 */
package net.drateto.drateto_nfc_emulator

import java.io.Serializable
import java.util.Calendar
import java.util.Date

import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar

class Billete(esAnu: Boolean, arrayB: Array<String>) : Serializable {
    var toknPar: TS_TokenPar = TS_TokenPar("", "")
    var tokenPropietario = ""
    var tokenServidor = ""
    var fechaBillete = ""
    var nomLin = ""
    var nomOri = ""
    var nomDes = ""
    var zonaOri = ""
    var zonaDes = ""
    var esAnulacion = esAnu
    var nomTarif = ""

    var codLin : Int?
    var sen : Int?
    var codOri : Int?
    var codDes : Int?
    var codTarif : Int?

    var saltos : Int?

    var importe : Int?
    var tbdo = false
    var sal : Date?

    var maxTbdo = 0
    var etp = 0

    var saldo = 0
    var fechaBilleteLong: Long = 0

    /**
     * The array needs at least 14 entries, and each index read with toInt throws
     * NumberFormatException unless it holds a plain integer.
     */
    init {
        codLin = arrayB[0].toInt()
        nomLin = arrayB[1]
        sen = arrayB[3].toInt()
        codOri = arrayB[4].toInt()
        nomOri = arrayB[5]
        codDes = arrayB[6].toInt()
        nomDes = arrayB[7]
        zonaOri = arrayB[8]
        zonaDes = arrayB[9]
        codTarif = arrayB[10].toInt()
        nomTarif = arrayB[11]
        saltos = arrayB[12].toInt()
        importe = arrayB[13].toInt()

        val fecha = arrayB[2]
        val cal = Calendar.getInstance()
        val an = fecha.substring(0, 4)
        cal[Calendar.YEAR] = an.toInt()
        val mes = fecha.substring(4, 6)
        // Calendar months start at 0, so digits 4-5 reading 03 are stored as month 2.
        cal[Calendar.MONTH] = mes.toInt() - 1
        val dia = fecha.substring(6, 8)
        cal[Calendar.DAY_OF_MONTH] = dia.toInt()
        val horaStr = fecha.substring(8, 10)
        cal[Calendar.HOUR_OF_DAY] = horaStr.toInt()
        val minutosStr = fecha.substring(10, 12)
        cal[Calendar.MINUTE] = minutosStr.toInt()
        val segsStr = fecha.substring(12, 14)
        cal[Calendar.SECOND] = segsStr.toInt()
        sal = cal.time

        if (arrayB.size >= 15) {  // El campo con la fecha del billete es opcional
            fechaBillete = arrayB[14]
            // Only the text before the first plus sign becomes the Long, so 12345+2 gives 12345,
            // while fechaBillete keeps the whole string.
            fechaBilleteLong = arrayB[14].split("+")[0].toLong()
        }
    }
}
