/*
 * Carries one record of id, date text, concept and integer amount between Android components as a
 * Parcel, written field by field and rebuilt by CREATOR.
 */
package net.drateto.tecnosissaldo.Objects

import android.os.Parcel
import android.os.Parcelable

data class TS_Bonif(
    val id : Int,
    val fecha : String,
    val concepto : String,
    val imp : Int
    ):Parcelable {
    override fun writeToParcel( parcel: Parcel, flags: Int) {

        parcel.writeInt(id)
        parcel.writeString(fecha)
        parcel.writeString(concepto)
        parcel.writeInt(imp)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TS_Bonif> {
        override fun createFromParcel(parcel: Parcel): TS_Bonif {
            // Reads follow the exact order writeToParcel uses (int, string, string, int), so any
            // change to one side must be matched on the other.
            return TS_Bonif(parcel.readInt(),parcel.readString()!!,parcel.readString()!!,parcel.readInt())
        }

        override fun newArray(size: Int): Array<TS_Bonif?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TS_Bonif> = Creator()
    }

}
