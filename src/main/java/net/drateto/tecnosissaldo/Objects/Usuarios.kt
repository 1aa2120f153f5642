/*
 * Serializable user record holding an id, a name, an admin flag and a nullable title list.
 */
package net.drateto.tecnosissaldo.Objects

import java.io.Serializable

class Usuarios(usu:String, nom:String, adm:Boolean, tit: List<Titulos>?) : Serializable{
    var idUsuario = usu
    var nombre = nom
    var administrador = adm
    var titulos = tit
}//Usuarios
