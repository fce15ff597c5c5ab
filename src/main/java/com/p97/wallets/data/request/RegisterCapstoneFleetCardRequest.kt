/*
 * Builds a fleet card registration request that holds an EncryptionBlock, provider data and
 * display flags, and makes it Parcelable. writeToParcel writes the nested objects through their
 * own writeToParcel, inline, with no null marker. The Parcel constructor therefore reads them back
 * through each CREATOR at the same position.
 */
package com.p97.wallets.data.request

import android.os.Parcel
import android.os.Parcelable

data class RegisterCapstoneFleetCardRequest(
    val paymentType: String? = "FLEET",
    val deviceId: String? = null,
    val encBlock: EncryptionBlock,
    val cardNickName: String? = null,
    val providerData: CapstoneFleetProviderData = CapstoneFleetProviderData(),
    val showCard: Boolean = true,
    val referenceNumber: String? = null,
    val isActive: Boolean = true
) : Parcelable {
    /**
     * The strings here are nullable, so readString is not forced with !!. A null nickname or
     * reference number comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        EncryptionBlock.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        CapstoneFleetProviderData.CREATOR.createFromParcel(parcel),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(paymentType)
        parcel.writeString(deviceId)
        // Nested fields go inline with no length marker, so adding a field to either nested class
        // shifts every value read after it.
        encBlock.writeToParcel(parcel, flags)
        parcel.writeString(cardNickName)
        providerData.writeToParcel(parcel, flags)
        // Booleans are written as 1 or 0, and the constructor reads any non-zero int as true.
        parcel.writeInt(if (showCard) 1 else 0)
        parcel.writeString(referenceNumber)
        parcel.writeInt(if (isActive) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RegisterCapstoneFleetCardRequest> {
        override fun createFromParcel(parcel: Parcel): RegisterCapstoneFleetCardRequest {
            return RegisterCapstoneFleetCardRequest(parcel)
        }

        override fun newArray(size: Int): Array<RegisterCapstoneFleetCardRequest?> {
            return arrayOfNulls(size)
        }
    }
}
