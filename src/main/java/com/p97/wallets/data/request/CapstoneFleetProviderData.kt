/*
 * Bundles a fleet card's provider details into a Parcelable. Every field has an empty or false
 * default, so an instance can be built with no arguments. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them.
 */
package com.p97.wallets.data.request

import android.os.Parcel
import android.os.Parcelable

/**
 * allowedProducts and prompts are arrays, so the generated equals and hashCode compare them by
 * reference, not by contents.
 */
data class CapstoneFleetProviderData(
    val allowedProducts: Array<String> = emptyArray(),
    val label: String = "",
    val fleetCardType: String = "",
    val prompts: Array<String> = emptyArray(),
    val cardId: String = "",
    val isPending: Boolean = false
) : Parcelable {
    /**
     * Each read is forced non-null with !!, so a null array or string in the parcel throws
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArray()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArray()!!,
        parcel.readString()!!,
        parcel.readInt() != 0) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringArray(allowedProducts)
        parcel.writeString(label)
        parcel.writeString(fleetCardType)
        parcel.writeStringArray(prompts)
        parcel.writeString(cardId)
        // The flag is stored as 1 or 0 and is read back as true for any non-zero int.
        parcel.writeInt(if(isPending) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CapstoneFleetProviderData> {
        override fun createFromParcel(parcel: Parcel): CapstoneFleetProviderData {
            return CapstoneFleetProviderData(parcel)
        }

        override fun newArray(size: Int): Array<CapstoneFleetProviderData?> {
            return arrayOfNulls(size)
        }
    }
}
