/*
 * A key id and an encrypted payload that can travel in a Parcel. Both strings are written and read
 * in the same order, keyId first.
 */
package com.p97.wallets.data.request

import android.os.Parcel
import android.os.Parcelable

data class EncryptionBlock(
    val keyId: String,
    val encryptedData: String) : Parcelable {
    /**
     * A null string in the parcel throws here, because both fields are non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(keyId)
        parcel.writeString(encryptedData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EncryptionBlock> {
        override fun createFromParcel(parcel: Parcel): EncryptionBlock {
            return EncryptionBlock(parcel)
        }

        override fun newArray(size: Int): Array<EncryptionBlock?> {
            return arrayOfNulls(size)
        }
    }
}
