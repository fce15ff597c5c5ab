package com.p97.authui

object BR {
    const val _all = 0
    const val view = 1
    const val viewModel = 2
}
