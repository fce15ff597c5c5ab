/*
 * Keeps the biometric sign-in state in a private preferences file: an email, an enabled flag and a
 * token string. It also shows the system biometric prompt. hasBiometricTokenAndEmail is true only
 * once both the token and the email have been saved, and a successful prompt hands that saved
 * token to the caller, so the token must be stored before authenticateLoginCrypto yields anything.
 * Every setter writes asynchronously through apply.
 */
package com.p97.auth.common.biometric

import android.content.Context
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.p97.authui.R

class BiometricManager(private val context: Context) {
    private val preferences = context.getSharedPreferences("biometrics", Context.MODE_PRIVATE)

    var email: String?
        get() = preferences.getString("email", null)
        set(value) = preferences.edit().putString("email", value).apply()

    /**
     * Only BIOMETRIC_SUCCESS counts, so missing hardware, no enrolled strong biometric and every
     * other status give false.
     */
    fun isBiometricSupported() =
            androidx.biometric.BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BIOMETRIC_SUCCESS

    fun isBiometricsEnabled() = preferences.getBoolean("enabled", false)

    fun setBiometricsEnabled(enabled: Boolean) = preferences.edit().putBoolean("enabled", enabled).apply()

    fun hasBiometricTokenAndEmail() = getEncryptedBiometricToken() != null && email != null

    fun getEncryptedBiometricToken() = preferences.getString("token", null)

    fun setEncryptedBiometricToken(token: String?) = preferences.edit().putString("token", token).apply()

    fun authenticateLoginCrypto(activity: FragmentActivity, callback: AuthenticationCallback) {
        val prompt = BiometricPrompt(activity, object : BiometricPrompt.AuthenticationCallback() {
            // A missing token reaches onSuccess as an empty string, never as null.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    callback.onSuccess(getEncryptedBiometricToken().orEmpty())

            // Only user cancel and the negative button map to onCancel; lockout, timeout and all
            // other codes go to onError. A single rejected finger is not an error, and the prompt
            // stays open.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        callback.onCancel()
                    } else {
                        callback.onError()
                    }
        })
        // PromptInfo.build throws when no negative button text is set and device credential isn't
        // allowed, so the cancel label is required here.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.enable_biometrics))
                .setNegativeButtonText(activity.getString(android.R.string.cancel))
                .build()
        // Posted, as the activity may be mid-transaction (the login screen's view is being created).
        activity.window.decorView.post { prompt.authenticate(promptInfo) }
    }

    interface AuthenticationCallback {
        fun onSuccess(bioToken: String)
        fun onError()
        fun onCancel()
    }
}
