/*
 * Parses a pipe-separated token into a creation time, a validity in minutes, an expiry time in
 * milliseconds and an integer balance.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable
import java.util.concurrent.TimeUnit

class TS_TokenSaldo( token :String) : Serializable {
    var tokenString = token
    var fechaCreacion = ""
    var fechaCreacionMilis : Long = 0
    var caducidad = 0
    var caducidadMilis : Long = 0
    var fechaCaducidadMilis : Long = 0
    var saldo = 0

    init {
        if(token!="" ) {
            // A non-empty token needs at least eight fields, and fields 6 and 7 must be numeric.
            val vtoken = token.split("|")
            fechaCreacion = vtoken[5]
            fechaCreacionMilis = TS_Util.StringDateToMilis(fechaCreacion)
            caducidad =  vtoken[6].toInt()                                          //Caducidad del QR en minutos
            caducidadMilis =  TimeUnit.MINUTES.toMillis(caducidad.toLong())
            // For example, a validity of 5 minutes adds 300000 ms to the creation time.
            fechaCaducidadMilis = fechaCreacionMilis + caducidadMilis
            saldo = vtoken[7].toInt()
        }else {
            tokenString = ""
        }
    }



}
