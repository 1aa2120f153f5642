/*
 * Parses a pipe-delimited token string into typed fields: a header with operation type, app
 * instance, operation number and sale date, a ticket body, and test fields. The raw text is kept
 * in tokenString. An empty token leaves every field at its default. Otherwise segments are read by
 * fixed index from 0 to 24, so the order of fields in the token must match these assignments
 * exactly.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

class TS_TokenBillete(token: String):Serializable {
    //Cabecera
    var tipoOp = 0
    var instanciaApp = 0
    var numOperacion = 0
    var fechaVenta = ""
    //Cuerpo
    var idToken = 0
    var importe = 0
    var saldoRestante = 0
    var codLin = 0
    var codSen = 0
    var fechaExp = ""
    var codOri = 0
    var zonaOri = ""
    var codDes = 0
    var zonaDes = ""
    var saltos = 0
    var codTar = 0
    var codTer =0
    var juntos = 0
    var numBillete:Long = 0
    var codBus:Int = 0
    var codCons:Int = 0
    var codOprd:Int = 0
    // Prueba
    var tipoExp = 0
    var numSec = 0
    var tipoPrueba = 0
    var tokenString = ""

    init {
        tokenString = token
        // Only an empty string skips parsing; any other token needs at least 25 segments, or
        // indexing throws IndexOutOfBoundsException.
        if (token != "") {
            // For example, "1|2|…" splits into ["1","2",…]; a blank numeric segment makes toInt
            // throw NumberFormatException.
            var splitstr = token.split("|")
            tipoOp = splitstr[0].toInt()
            instanciaApp = splitstr[1].toInt()
            numOperacion = splitstr[2].toInt()
            fechaVenta = splitstr[3]
            idToken = splitstr[4].toInt()
            importe = splitstr[5].toInt()
            saldoRestante = splitstr[6].toInt()
            codLin = splitstr[7].toInt()
            codSen = splitstr[8].toInt()
            fechaExp = splitstr[9]
            codOri = splitstr[10].toInt()
            zonaOri = splitstr[11]
            codDes = splitstr[12].toInt()
            zonaDes = splitstr[13]
            saltos = splitstr[14].toInt()
            codTar = splitstr[15].toInt()
            codTer = splitstr[16].toInt()
            juntos = splitstr[17].toInt()
            // numBillete is the only field parsed as Long; the others use Int, whose range they
            // must fit.
            numBillete = splitstr[18].toLong()
            codBus = splitstr[19].toInt()
            codCons = splitstr[20].toInt()
            codOprd = splitstr[21].toInt()
            tipoExp = splitstr[22].toInt()
            numSec = splitstr[23].toInt()
            tipoPrueba = splitstr[24].toInt()
        }
    }
}
