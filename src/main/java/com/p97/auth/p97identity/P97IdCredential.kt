package com.p97.auth.p97identity

data class P97IdCredential(val accessToken: String, val refreshToken: String)
