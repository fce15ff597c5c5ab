/*
 * Adds device and credential headers to each outgoing OkHttp request, and retries once if the
 * token has expired. With no stored credentials, the request goes out with only the device id
 * header. Otherwise tryToProceed builds the headers. A 401 reply triggers a token refresh and one
 * retry with the new credentials. If a 401 comes back again, or no credentials exist after the
 * refresh, the session manager logs out, but the last response is still returned.
 */
package com.p97.auth.p97identity.data.network

import android.text.TextUtils
import com.p97.auth.common.AuthSessionManager
import com.p97.auth.p97identity.P97IdCredential
import com.p97.auth.p97identity.P97IdentityManager
import com.p97.common.utils.myLog
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.koin.java.KoinJavaComponent.inject

class P97IdAuthInterceptor : Interceptor {
    private val p97IdentityManager by inject<P97IdentityManager>(P97IdentityManager::class.java)
    private val authSessionManager by inject<AuthSessionManager>(AuthSessionManager::class.java)

    override fun intercept(chain: Interceptor.Chain): Response {
        val credentials = p97IdentityManager.p97IdCredentials
        return if (credentials == null) {
            val request = chain.request()
                    .newBuilder()
                    .addHeader("x-p97-deviceid", p97IdentityManager.deviceId)
                    .build()

            chain.proceed(request)
        } else {
            // The first attempt uses the credentials read at the start of intercept, not any that
            // change while it runs.
            var response = tryToProceed(chain, credentials)
            if (response.code == 401) {
                p97IdentityManager.refreshToken()
                val updatedCredentials: P97IdCredential? = p97IdentityManager.p97IdCredentials
                if (updatedCredentials != null) {
                    // Closing the first 401 response frees its body and connection before the same
                    // chain proceeds a second time.
                    response.close()
                    response = tryToProceed(chain, updatedCredentials)
                    if (response.code == 401) {
                        myLog("AuthInterceptor: logout because of 401")
                        authSessionManager.logout()
                    }
                } else {
                    // The refresh left no credentials, so the session ends and the original 401
                    // response is returned unchanged.
                    authSessionManager.logout()
                }
            }
            response
        }
    }

    /**
     * The lock is held on this interceptor for the whole network call, so requests through this
     * instance go out one at a time.
     */
    @Synchronized
    private fun tryToProceed(
            chain: Interceptor.Chain,
            credentials: P97IdCredential
    ): Response {
        val request = chain.request().newBuilder()
        prepareHeaders(request, credentials, authSessionManager)
        return chain.proceed(request.build())
    }

    private fun prepareHeaders(
            builder: Request.Builder,
            credentials: P97IdCredential,
            authSessionManager: AuthSessionManager
    ) {
        builder.addHeader("x-p97-deviceid", p97IdentityManager.deviceId)

        var accessToken = credentials.accessToken
        // An empty access token adds no Authorization header; a token such as abc becomes Bearer
        // abc.
        if (!accessToken.isEmpty()) {
            accessToken = "Bearer $accessToken"
            builder.addHeader("Authorization", accessToken)
        }

        // The sms token comes from the session manager, not the credentials passed in, and is sent
        // only when non-empty.
        val smsToken = authSessionManager.smsCredentials.accessToken
        if (!TextUtils.isEmpty(smsToken)) {
            builder.addHeader("x-p97-smsToken", smsToken!!)
        }
    }
}
