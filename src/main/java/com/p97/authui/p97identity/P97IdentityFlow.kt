/*
 * Opens the password reset page through the view model's reset action, without checking any error
 * state first.
 */
package com.p97.authui.p97identity

import androidx.navigation.NavController
import com.p97.authui.p97identity.login.LoginViewModel

object P97IdentityFlow {
    fun resetPasswordOnError(navController: NavController, viewModel: LoginViewModel) {
        viewModel.resetPassword(navController)
    }
}
