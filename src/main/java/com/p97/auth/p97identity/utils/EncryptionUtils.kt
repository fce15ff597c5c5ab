/*
 * Process-wide holder for a server public key, replaced on each set call.
 */
package com.p97.auth.p97identity.utils

object EncryptionUtils {
    private var serverPublicKey = ""

    fun setServerPublicKey(key: String) {
        serverPublicKey = key
    }
}
