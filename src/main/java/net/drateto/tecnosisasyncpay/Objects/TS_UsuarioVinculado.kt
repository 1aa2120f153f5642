/*
 * Serializable data holder in which only usu must be given; perfil defaults to -1, adm to 0, tit
 * to null and the other strings to empty.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

import net.drateto.tecnosissaldo.Objects.Titulos

class TS_UsuarioVinculado(var indusu : String ="",
                          var usu : String,
                          var nom : String ="",
                          var ape : String ="",
                          var adm : Int = 0,
                          var perfil : Int = -1,
                          var tit: List<Titulos>? = null) : Serializable {}
