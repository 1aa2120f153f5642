/*
 * Serializable user record: id, names, optional Titulos list, and a profile number defaulting to
 * -1.
 */
package net.drateto.tecnosissaldo.Objects

import java.io.Serializable

class TS_Usuarios(
    usu:String="",
    nom:String="",
    ape:String="",
    tit:List<Titulos>?= null,
    perfil:Int= -1): Serializable {
    var id = usu
    var nom = nom
    var ape = ape
    var titulos = tit
    var perfil = perfil
}
