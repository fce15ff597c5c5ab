/*
 * Base for data-bound fragments. Each subclass names its layout, its view model and the two
 * binding variable ids. onCreateView inflates the layout, hands the fragment and the view model to
 * the binding, and sets the view lifecycle as owner. viewBinding exists only from onCreateView on,
 * and reading it earlier throws.
 */
package com.p97.base.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder

abstract class MvvmFragment<VM : ViewModel, B : ViewDataBinding> : Fragment() {
    abstract val viewModel: VM
    abstract val viewBR: Int
    abstract val viewModelBR: Int
    abstract val layoutRes: Int

    lateinit var viewBinding: B
    val navController: NavController get() = findNavController()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = DataBindingUtil.inflate(inflater, layoutRes, container, false)
        viewBinding.setVariable(viewBR, this)
        viewBinding.setVariable(viewModelBR, viewModel)
        // Without an owner, the binding's LiveData registrations never observe, so the field
        // errors would not update.
        viewBinding.lifecycleOwner = viewLifecycleOwner
        return viewBinding.root
    }

    fun showInfoDialog(message: String) {
        MaterialAlertDialogBuilder(requireContext()).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
