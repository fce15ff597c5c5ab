/*
 * Binds the login layout to LoginViewModel. It looks up the screen's views once, accepts the view
 * model as a binding variable, and copies the two input-error LiveData values into the text input
 * layouts. setVariable requests a rebind. executeBindings then registers both LiveData so that
 * later changes rebind again, and each rebind turns a string resource id into text or clears the
 * error on null.
 */
package com.p97.authui.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.p97.authui.BR
import com.p97.authui.R
import com.p97.authui.p97identity.login.LoginViewModel

class FragmentP97idLoginBinding(bindingComponent: DataBindingComponent?, root: View) :
        ViewDataBinding(bindingComponent, root, 2) {
    /**
     * Each lookup must find its view, since a layout missing any of these ids makes construction
     * fail on a non-null property.
     */
    val materialtoolbar: MaterialToolbar = root.findViewById(R.id.materialtoolbar)
    val textinputlayoutEmail: TextInputLayout = root.findViewById(R.id.textinputlayout_email)
    val edittextEmail: TextInputEditText = root.findViewById(R.id.edittext_email)
    val textinputlayoutPassword: TextInputLayout = root.findViewById(R.id.textinputlayout_password)
    val edittextPassword: TextInputEditText = root.findViewById(R.id.edittext_password)
    val relativelayoutEnableBiometrics: View = root.findViewById(R.id.relativelayout_enable_biometrics)
    val switchEnableBiometrics: SwitchMaterial = root.findViewById(R.id.switch_enable_biometrics)
    val textviewBiometricsDescription: View = root.findViewById(R.id.textview_biometrics_description)
    val imageviewFingerprint: View = root.findViewById(R.id.imageview_fingerprint)
    val buttonNext: View = root.findViewById(R.id.button_next)
    val buttonForgotPassword: View = root.findViewById(R.id.button_forgot_password)
    private var viewModel: LoginViewModel? = null

    init {
        // Tags the root so that DataBindingUtil.getBinding can find this binding from the view.
        setRootTag(root)
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId == BR.viewModel) {
            viewModel = value as LoginViewModel?
            requestRebind()
        }
        // The view variable is accepted but not kept, and any other id returns false.
        return variableId == BR.viewModel || variableId == BR.view
    }

    override fun executeBindings() {
        val viewModel = viewModel ?: return
        // These registrations observe only while a lifecycle owner is set, which MvvmFragment does
        // after setting the variables.
        updateLiveDataRegistration(0, viewModel.emailInputError)
        updateLiveDataRegistration(1, viewModel.passwordInputError)
        // For example, R.string.error_empty_email becomes "Enter your email.", and a null value
        // clears the shown error.
        textinputlayoutEmail.error = viewModel.emailInputError.value?.let { root.context.getString(it) }
        textinputlayoutPassword.error = viewModel.passwordInputError.value?.let { root.context.getString(it) }
    }

    /**
     * Returning true makes every change of a registered LiveData a reason to rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = true

    override fun invalidateAll() = requestRebind()

    override fun hasPendingBindings() = true
}
