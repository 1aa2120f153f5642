/*
 * Mutable holder for fields read from a scanned document. Every text field starts as an empty
 * string, and the byte arrays foto, firma and firma2 stay null until they are assigned.
 */
package net.drateto.tecnosisasyncpay.perfil

class DatosEscaneados {
    var tipo: kotlin.String = ""
    var numDocumento: kotlin.String=""
    var numSoporte: kotlin.String=""
    var apellidos: kotlin.String=""
    var nombre: kotlin.String = ""
    var sexo: kotlin.String = ""
    var poblacion: kotlin.String=""
    var provincia: kotlin.String=""
    var fechaNacimiento: kotlin.String=""
    var nacionalidad: kotlin.String=""
    var fechaExpiracion: kotlin.String=""
    var emisor: kotlin.String=""
    var foto: ByteArray? = null
    var firma: ByteArray? = null
    var firma2: ByteArray? = null
}
