/*
 * Drives the login screen. It validates the email and password into field-error LiveData, signs in
 * either by password or by a stored refresh token, and reports refusals through error. Both
 * sign-ins share signIn, which runs the blocking identity call on the IO dispatcher; back on the
 * main thread, it pops the login flow or publishes the exception message. A password sign-in with
 * biometrics chosen also stores the email and refresh token for the next fingerprint sign-in.
 */
package com.p97.authui.p97identity.login

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.ActivityNavigator
import androidx.navigation.NavController
import com.p97.auth.common.biometric.BiometricManager
import com.p97.auth.p97identity.P97IdentityManager
import com.p97.authui.R
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel(
        private val p97IdentityManager: P97IdentityManager,
        private val biometricManager: BiometricManager
) : ViewModel() {
    val error = MutableLiveData<String>()
    val emailInputError = MutableLiveData<Int?>()
    val passwordInputError = MutableLiveData<Int?>()

    fun submitEmail(navController: NavController, email: String, password: String, enableBiometrics: Boolean) {
        emailInputError.value = when {
            email.isEmpty() -> R.string.error_empty_email
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.error_invalid_email
            else -> null
        }
        passwordInputError.value = if (password.isEmpty()) R.string.error_empty_password else null
        // Both fields are set before this return, so an empty email and an empty password show
        // both errors at once.
        if (emailInputError.value != null || passwordInputError.value != null) return
        signIn(navController) {
            val credential = p97IdentityManager.login(email, password)
            // This runs only after login has returned, so a refused sign-in stores nothing; the
            // refresh token is stored exactly as returned.
            if (enableBiometrics) {
                biometricManager.email = email
                biometricManager.setEncryptedBiometricToken(credential.refreshToken)
            }
        }
    }

    fun submitByBiometric(navController: NavController) = signIn(navController) {
        // With no stored token, an empty refresh token is sent.
        p97IdentityManager.loginWithToken(biometricManager.getEncryptedBiometricToken().orEmpty())
    }

    fun resetPassword(navController: NavController) {
        // identityUrl is concatenated, so it must end in a slash. The page opens as an ACTION_VIEW
        // activity through the graph's ActivityNavigator, called directly, so the NavController's
        // back stack is untouched.
        val uri = Uri.parse(p97IdentityManager.identityUrl + "password/reset")
        val navigator = navController.navigatorProvider.getNavigator(ActivityNavigator::class.java)
        navigator.navigate(navigator.createDestination().setAction(Intent.ACTION_VIEW).setData(uri), null, null, null)
    }

    fun clearEmailInputError() {
        emailInputError.value = null
    }

    fun clearPasswordInputError() {
        passwordInputError.value = null
    }

    /** Signs in on the IO dispatcher, then leaves the login flow or posts the error key. */
    private fun signIn(navController: NavController, login: () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { login() }
                // Pops up to and including loadingFragment, which leaves the login flow; this runs
                // on the main thread because withContext has returned.
                navController.popBackStack(R.id.loadingFragment, true)
            } catch (e: IOException) {
                // For a service refusal the message is its error key, while a connection failure
                // carries OkHttp's own message. Only IOException is caught here.
                error.value = e.message
            }
        }
    }
}
