/*
 * Signs in against the identity service's token endpoint, either with a password or with a refresh
 * token. The latest token pair is kept in p97IdCredentials, which other code reads and clears.
 * Both grants go through requestToken, which posts a form synchronously on the calling thread, so
 * callers must stay off the main thread. The device id is created once and then kept in
 * preferences.
 */
package com.p97.auth.p97identity

import android.content.Context
import java.io.IOException
import java.util.UUID
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

data class P97IdCredential(val accessToken: String, val refreshToken: String)

class P97IdentityManager(context: Context, val identityUrl: String) {
    private val preferences = context.getSharedPreferences("p97identity", Context.MODE_PRIVATE)
    private val client = OkHttpClient()

    /**
     * The first construction stores a random UUID and later ones read it back, so the id survives
     * restarts until app data is cleared.
     */
    val deviceId: String = preferences.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceId", it).apply() }

    var p97IdCredentials: P97IdCredential? = null

    /** A refusal throws an IOException with the service's error key. */
    fun login(email: String, password: String) = requestToken(
            FormBody.Builder().add("grant_type", "password").add("username", email).add("password", password)
    )

    fun loginWithToken(refreshToken: String) = requestToken(
            FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken)
    )

    /** A refused or failed refresh leaves no credentials. */
    fun refreshToken() {
        p97IdCredentials = runCatching { loginWithToken(p97IdCredentials!!.refreshToken) }.getOrNull()
    }

    private fun requestToken(form: FormBody.Builder): P97IdCredential {
        // The URL is a plain concatenation, so identityUrl must end in a slash for base plus
        // "token" to form the path.
        val request = Request.Builder().url(identityUrl + "token").post(form.build()).build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body!!.string())
            if (!response.isSuccessful) throw IOException(json.getString("error"))
            return P97IdCredential(json.getString("access_token"), json.getString("refresh_token"))
                    .also { p97IdCredentials = it }
        }
    }
}
