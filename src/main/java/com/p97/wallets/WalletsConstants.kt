/*
 * Compile-time constants shared by wallet flows: a request code, wallet display titles, a currency
 * code, a price placeholder and field identifiers.
 */
package com.p97.wallets

object WalletsConstants {
    const val LOAD_PAYMENT_DATA_REQUEST_CODE = 971
    const val SAMSUNG_PAY_TITLE = "Samsung Pay"
    const val GOOGLE_PAY_TITLE = "Google Pay"
    const val CURRENCY_CODE_US = "USD"

    const val TOTAL_PRICE_VALUE = "NOT_CURRENTLY_KNOWN"
    const val AMOUNT_FUEL_ID = "amountFuelId"
    const val AMOUNT_CONTROL_ID = "amountControlId"
    const val BILLING_ADDRESS_ID = "billingAddressId"
}
