/*
 * Runs the email and password login screen and an optional biometric login, passing user input to
 * LoginViewModel and reacting to its error strings. onViewCreated sets things up in order: input
 * filters, the error observer, back navigation, the button and text listeners, hiding biometric
 * controls when they are unsupported, and last an automatic biometric prompt. Known error strings
 * open dialogs that lead to a password reset or to another app's settings page. tryBiometricAuth
 * is shared by the fingerprint icon and the automatic start.
 */
package com.p97.authui.p97identity.login

import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.p97.auth.common.biometric.BiometricManager
import com.p97.auth.p97identity.utils.EncryptionUtils
import com.p97.authui.BR
import com.p97.authui.R
import com.p97.authui.databinding.FragmentP97idLoginBinding
import com.p97.authui.p97identity.P97IdentityFlow
import com.p97.base.ui.fragment.MvvmFragment
import com.p97.common.utils.EmojiExcludeFilter
import com.p97.common.utils.KeyboardUtils
import com.p97.common.utils.disableCopyPaste
import com.p97.common.utils.openApplicationDetails
import com.p97.i18n.utils.getLocalizedString
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginFragment : MvvmFragment<LoginViewModel, FragmentP97idLoginBinding>() {

    override val viewModel by viewModel<LoginViewModel>()
    override val viewBR: Int = BR.view
    override val viewModelBR: Int = BR.viewModel
    override val layoutRes: Int = R.layout.fragment_p97id_login

    private val biometricManager: BiometricManager by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Copy and paste are blocked on both fields. Assigning a new filters array replaces any
        // input filters set in the layout, leaving only the emoji filter.
        viewBinding.edittextPassword.disableCopyPaste()
        viewBinding.edittextEmail.disableCopyPaste()
        viewBinding.edittextEmail.filters = arrayOf(EmojiExcludeFilter())
        viewBinding.edittextPassword.filters = arrayOf(EmojiExcludeFilter())

        // Errors arrive as plain strings. Two spellings both mean a forced password reset, and any
        // string that matches no case is used as a localization key for a generic info dialog.
        viewModel.error.observe(viewLifecycleOwner) { errorString: String ->
            when (errorString) {
                "User need to reset password",
                "error_v6idp_force_password_reset_error" -> {
                    // Continue passes the nav controller and view model to P97IdentityFlow to
                    // start the reset; the dialog offers no cancel button.
                    MaterialAlertDialogBuilder(requireContext())
                            .setMessage(getLocalizedString(R.string.p66_reset_password_dialog_description))
                            .setTitle(getLocalizedString(R.string.p66_reset_password_dialog_title))
                            .setPositiveButton(getLocalizedString(R.string.p66_custom_continue)) { _, _ ->
                                P97IdentityFlow.resetPasswordOnError(findNavController(), viewModel)
                            }
                            .show()
                }

                "error_v6idp_is_migrated_user" -> {
                    // The positive button opens the system application details screen for a fixed
                    // package name, and does nothing if the fragment has no context.
                    MaterialAlertDialogBuilder(requireContext())
                            .setMessage(getLocalizedString(R.string.p66_custom_user_migrated_description))
                            .setTitle(getLocalizedString(R.string.p66_custom_user_migrated_title))
                            .setPositiveButton(getLocalizedString(R.string.p66_custom_user_migrated_btn)) { _, _ ->
                                context?.openApplicationDetails("com.p66.b2c.stationfinder.p66")
                            }
                            .show()
                }

                else -> {
                    showInfoDialog(getLocalizedString(errorString))
                }
            }
        }
        // Toolbar navigation and the system back button both pop up to and including
        // loadingFragment, so the user leaves the login flow rather than stepping back one entry.
        viewBinding.materialtoolbar.setNavigationOnClickListener {
            navController.popBackStack(R.id.loadingFragment, true)
        }
        // The callback is tied to viewLifecycleOwner, so it is removed when this view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            navController.popBackStack(R.id.loadingFragment, true)
        }

        viewBinding.buttonNext.setOnClickListener {
            KeyboardUtils.hideSoftKeyboard(requireActivity())
            // The switch state is saved before submitEmail runs, so the biometric preference is
            // stored even if the login then fails.
            biometricManager.setBiometricsEnabled(viewBinding.switchEnableBiometrics.isChecked)
            viewModel.submitEmail(
                    navController,
                    viewBinding.edittextEmail.text.toString(),
                    viewBinding.edittextPassword.text.toString(),
                    viewBinding.switchEnableBiometrics.isChecked
            )
        }

        viewBinding.imageviewFingerprint.setOnClickListener {
            tryBiometricAuth()
        }

        // Each field clears only its own error after an edit; the other two callbacks exist only
        // because TextWatcher requires them.
        viewBinding.edittextEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                viewModel.clearEmailInputError()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // no op
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // no op
            }
        })

        viewBinding.edittextPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                viewModel.clearPasswordInputError()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // no op
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // no op
            }
        })

        // Tapping anywhere on the row toggles the switch.
        viewBinding.relativelayoutEnableBiometrics.setOnClickListener {
            viewBinding.switchEnableBiometrics.isChecked = !viewBinding.switchEnableBiometrics.isChecked
        }

        // Without biometric support, the row is hidden and the switch forced off, so the next
        // button always sends false for biometrics.
        if (biometricManager.isBiometricSupported().not()) {
            viewBinding.relativelayoutEnableBiometrics.visibility = View.GONE
            viewBinding.switchEnableBiometrics.isChecked = false
            viewBinding.textviewBiometricsDescription.visibility = View.GONE
        }

        // This check runs every time the view is created, so returning to this screen prompts
        // again whenever biometrics are enabled and a token and email are stored.
        if (biometricManager.isBiometricsEnabled() &&
                biometricManager.hasBiometricTokenAndEmail()
        ) {
            tryBiometricAuth()
        }

        viewBinding.buttonForgotPassword.setOnClickListener {
            viewModel.resetPassword(navController)
        }
    }

    /**
     * Hides the keyboard, then asks the biometric manager to authenticate. On success, the view
     * model logs in by biometrics without using the returned bioToken.
     */
    private fun tryBiometricAuth() {
        KeyboardUtils.hideSoftKeyboard(requireActivity())

        biometricManager.authenticateLoginCrypto(
                requireActivity(),
                object : BiometricManager.AuthenticationCallback {
                    override fun onSuccess(bioToken: String) {
                        viewModel.submitByBiometric(findNavController())
                    }

                    override fun onError() {
                    }

                    // Cancelling clears the stored encrypted biometric token and sets the server
                    // public key to an empty string, dropping the saved biometric login state.
                    override fun onCancel() {
                        biometricManager.setEncryptedBiometricToken(null)
                        EncryptionUtils.setServerPublicKey("")
                    }
                }
        )
    }
}
