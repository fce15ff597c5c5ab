/*
 * Holds a loyalty profile returned by the network. Every field has a default, so an absent field
 * becomes null or false.
 */
package com.p97.loyalty.data.network.response

data class LoyaltyProfileResponse(
    val cardNumber: String? = null,
    val loyaltyCardId: String? = null,
    val cpgDiscountAmount: Double? = null,
    val supportBalance: Boolean = false,
    val isSupportBalance: Boolean = false,
    val balance: Double? = null,
    val lifetimeSavings: Int? = null,
    val balanceDiscountAmount: Int? = null,
)
