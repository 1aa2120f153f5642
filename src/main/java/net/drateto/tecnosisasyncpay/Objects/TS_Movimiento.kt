/*
 * Holds one account movement as a serializable value. The constructor copies the required fields
 * directly and sets each optional field only when its argument is non-null, so a null argument
 * keeps the declared default: null, or 0 for numbonif.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

import net.drateto.tecnosissaldo.Objects.TS_Bonif

class TS_Movimiento : Serializable {
    var id: Int = 0
    var fecha: String
    var tipo: String
    var titulo: String
    var saldoant: Int = 0
    var importe: Int = 0
    /**
     * Stored exactly as passed; the constructor does not check it against saldoant plus importe.
     */
    var saldo: Int = 0
    var concepto: String
    var modoope: String? = null
    var docope: String? = null
    var fecope: String? = null
    var bonif: Array<TS_Bonif>? = null
    var numbonif = 0
    var idrel: String? = null
    var infotxt: String? = null
    var colorFondo: String? = null
    var idanu: Int? = null
    var tipoanu: Int? = null

    /**
     * Positional callers should note that docope, fecope and modoope come in a different order
     * than the fields are declared. tipoanu may be omitted and then stays null.
     */
    constructor(id: Int, fecha: String, tipo: String, titulo: String, saldoant: Int, importe: Int, saldo: Int, concepto: String, docope: String?, fecope: String?, modoope: String?, numbonif: Int?, bonif: Array<TS_Bonif>?, infotxt: String?, idrel: String?, colorFondo: String?, idanu: Int?, tipoanu: Int? = null) {
        this.id = id
        this.fecha = fecha
        this.tipo = tipo
        this.titulo = titulo
        this.saldoant = saldoant
        this.importe = importe
        this.saldo = saldo
        this.concepto = concepto
        if (modoope != null) this.modoope = modoope
        if (docope != null) this.docope = docope
        if (fecope != null) this.fecope = fecope
        if (bonif != null) this.bonif = bonif
        // A null numbonif leaves the count at 0, and it is set independently of the bonif array's
        // length.
        if (numbonif != null) this.numbonif = numbonif
        if (idrel != null) this.idrel = idrel
        if (infotxt != null) this.infotxt = infotxt
        if (colorFondo != null) this.colorFondo = colorFondo
        if (idanu != null) this.idanu = idanu
        if (tipoanu != null) this.tipoanu = tipoanu
    }
}
