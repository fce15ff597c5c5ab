package com.p97.authui

/** Written by hand in place of the data binding compiler's output. */
object BR {
    const val _all = 0
    const val view = 1
    const val viewModel = 2
}
