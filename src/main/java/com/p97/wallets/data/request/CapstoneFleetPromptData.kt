/*
 * Makes a prompt type and its answer Parcelable, so they can travel between Android components as
 * two strings. The Parcel constructor reads the strings in the same order that writeToParcel
 * writes them.
 */
package com.p97.wallets.data.request

import android.os.Parcel
import android.os.Parcelable

data class CapstoneFleetPromptData(
    val promptType:String,
    val answer:String) :Parcelable{
    /**
     * The !! makes a null string in the parcel throw NullPointerException instead of building an
     * object that holds nulls.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(promptType)
        parcel.writeString(answer)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CapstoneFleetPromptData> {
        override fun createFromParcel(parcel: Parcel): CapstoneFleetPromptData {
            return CapstoneFleetPromptData(parcel)
        }

        override fun newArray(size: Int): Array<CapstoneFleetPromptData?> {
            return arrayOfNulls(size)
        }
    }

}
