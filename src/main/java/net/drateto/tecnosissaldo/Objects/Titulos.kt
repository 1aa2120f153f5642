/*
 * Serializable code and two text fields, listed in a TS_Usuarios.
 */
package net.drateto.tecnosissaldo.Objects

import java.io.Serializable

class Titulos(
    var codtit:Int,
    var tit:String,
    var nomtit:String
): Serializable{
}
