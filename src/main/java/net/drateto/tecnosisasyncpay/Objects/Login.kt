/*
 * Holds a session id and credentials; key hashes usuario, "%" and pass on every read, so it
 * follows changes to pass.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Login (
    var idSesion: Int,
    val usuario: String,
    var pass: String,
):Parcelable {
    val key: String
        get() {
            return TS_Util.GetHash(usuario.plus("%").plus(pass))
        }
}
