/*
 * Holds one notification as a serializable value. During construction it decodes the title and
 * text through TS_Util.decodeHex and stores the other arguments unchanged.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

class TS_Notificacion(id: Int, idactu: Int, fec: String, tit: String, txt: String, leido: Int, colorFondo: String?, caducado: Int?) : Serializable {
    /**
     * These empty defaults are always replaced in init by the decoded arguments.
     */
    var tit: String = ""
    var txt: String = ""
    var id: Int
    var idactu: Int
    var fec: String
    var leido: Int
    var colorFondo: String? = null
    var caducado: Int? = null

    init {
        this.id = id
        this.idactu = idactu
        this.fec = fec
        this.tit = TS_Util.decodeHex(tit)
        this.txt = TS_Util.decodeHex(txt)
        this.leido = leido
        if (colorFondo != null) this.colorFondo = colorFondo
        if (caducado != null) this.caducado = caducado
    }
}
