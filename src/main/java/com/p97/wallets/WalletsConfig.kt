/*
 * Immutable settings record for tenant, environment, wallet and payment-provider integrations;
 * being a data class gives value equality and copy, and KoinComponent gives it Koin lookup
 * helpers.
 */
package com.p97.wallets

import org.koin.core.component.KoinComponent

data class WalletsConfig(
    val tenantId: String,
    val environment: String,
    val kountSdkMerchantId: Int,
    val googlePayGatewayType: String,
    val googlePayGateway: String,
    val googlePayAuthMethod: String,
    val googlePayMerchantInfo: String,
    val samsungPayServiceId: String,
    val visaCheckoutApiKey: String,
    val visaCheckoutProfileName: String,
    val visaCheckoutDisplayName: String,
    val venmoProfileId: String,
    val loyaltyProgramId: String? = null,
    val EMC: String? = null,
    val deviceId: String? = null,
    val isWalletGroupingEnabled: Boolean? = false,
    val zipcodeAllowLetters: Boolean = false,
    val shouldVaultPayPal:Boolean = false
) : KoinComponent
