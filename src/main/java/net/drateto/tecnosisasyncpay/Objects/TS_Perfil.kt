package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

import net.drateto.tecnosissaldo.Objects.Titulos

/**
 * The user's profile as the server sends it in "usu/lee" (read with Gson; stored as perf<key>).
 * Dates are yyyyMMdd; foto, firmadni and firmaman are Base64 images; fuente "MAN" marks data
 * entered by hand, any other value data verified with the DNIe.
 */
class TS_Perfil(
    val email: String? = null,
    val tel: String? = null,
    val nom: String? = null,
    val ape: String? = null,
    val docid: String = "",
    val sexo: String? = null,
    val fnac: String? = null,
    val mun: String? = null,
    val prov: String? = null,
    val foto: String? = null,
    val firmadni: String? = null,
    val firmaman: String? = null,
    val numsop: String? = null,
    val emi: String? = null,
    val nacionalidad: String? = null,
    val fval: String? = null,
    val titulos: List<Titulos> = ArrayList(),
    val adm: Int = 0,
    val perfil: Int = 0,
    val fuente: String? = null,
) : Serializable
