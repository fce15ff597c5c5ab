/*
 * Binding variable ids, the only two that FragmentP97idLoginBinding.setVariable accepts.
 */
package com.p97.authui

object BR {
    const val view = 1
    const val viewModel = 2
}
