/*
 * Holds the session's two credentials, the identity manager's token pair and an SMS access token,
 * and logout clears both together.
 */
package com.p97.auth.common

import com.p97.auth.p97identity.P97IdentityManager

data class SmsCredentials(var accessToken: String? = null)

class AuthSessionManager(private val p97IdentityManager: P97IdentityManager) {
    val smsCredentials = SmsCredentials()

    fun logout() {
        p97IdentityManager.p97IdCredentials = null
        smsCredentials.accessToken = null
    }
}
