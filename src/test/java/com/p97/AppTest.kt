/*
 * Robolectric tests that drive the whole app: the activity, the Koin graph and the Room database.
 * Sign-ins are answered by the identity server on its fixed port, and raw status codes come from a
 * second mock server. waitFor is the shared sync point: it advances the main looper and sleeps in
 * turns, so background work and posted callbacks finish before the assertions run. The tests cover
 * request signing and 401 handling, biometric sign-in, input validation, service error dialogs,
 * leaving the flow, the log export gesture and parcelling.
 */
package com.p97

import android.content.*
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.*
import androidx.navigation.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.p97.auth.common.AuthSessionManager
import com.p97.auth.common.biometric.BiometricManager
import com.p97.auth.p97identity.*
import com.p97.auth.p97identity.data.network.P97IdAuthInterceptor
import com.p97.authui.MainActivity
import com.p97.authui.R
import com.p97.logsexporter.LogsExporterManager
import com.p97.logsexporter.data.LogsDatabase
import com.p97.wallets.data.request.*
import java.io.File
import java.time.Duration
import okhttp3.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import stubs.IdentityStandIn

@RunWith(RobolectricTestRunner::class)
class AppTest : KoinComponent {
    /**
     * Constructing it starts the identity server on the port of the app's identity URL, so every
     * sign-in in these tests reaches it.
     */
    private val identity = IdentityStandIn()
    /**
     * Serves the canned status codes for call(); it starts on a free port at its first use.
     */
    private val api = MockWebServer()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() {
        identity.server.shutdown()
        api.shutdown()
        // The application starts Koin again for each test, and that throws if the previous Koin is
        // still running.
        stopKoin()
    }

    /** Runs the main looper until value gives neither null nor false. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // Up to 250 rounds of 20 ms looper time plus a 20 ms sleep, about 10 seconds in all, which
        // gives IO threads and the servers time to answer.
        repeat(250) {
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(20))
            // False counts as not ready, so a Boolean condition returns only once it holds.
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun launch() {
        // Each call builds a fresh activity over the same application, so Koin singletons and
        // preferences carry across launches within one test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun submit(email: String, password: String) {
        view<EditText>(R.id.edittext_email).setText(email)
        view<EditText>(R.id.edittext_password).setText(password)
        view<View>(R.id.button_next).performClick()
    }

    private fun error(id: Int) = waitFor { view<TextInputLayout>(id).error }.toString()

    /**
     * The tests expect no current destination once sign-in, up or back has popped the login flow.
     */
    private fun leftTheFlow() = waitFor { activity.findNavController(R.id.container).currentDestination == null }

    /** Presses OK on the next dialog: its message, then what that opened. */
    private fun dialog(): String {
        val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // With nothing opened the suffix reads null, as in "Wrong email or password. null".
        return "${dialog.findViewById<TextView>(android.R.id.message).text} ${opened()?.dataString}"
    }

    /**
     * One idle round lets the click's work run before the next started activity is read, and that
     * activity may be null.
     */
    private fun opened() = waitFor { true }.let { shadowOf(activity).nextStartedActivity }

    private fun call(vararg codes: Int): Int {
        codes.forEach { api.enqueue(MockResponse().setResponseCode(it)) }
        // Builds a new client for each call, with the interceptor under test adding headers and
        // handling 401 replies.
        val client = OkHttpClient.Builder().addInterceptor(P97IdAuthInterceptor()).build()
        return client.newCall(Request.Builder().url(api.url("/")).build()).execute().use { it.code }
    }

    /**
     * takeRequest blocks until a recorded request is available and returns requests in arrival
     * order.
     */
    private fun authorization() = api.takeRequest().getHeader("Authorization")

    @Test
    fun requestsAreSignedAndA401RefreshesOnceOrLogsOut() {
        val identityManager = get<P97IdentityManager>()
        val smsCredentials = get<AuthSessionManager>().smsCredentials
        call(200)
        // A plain request carries the device id header, kept here to compare with later requests.
        val deviceId = api.takeRequest().getHeader("x-p97-deviceid")
        identity.addUser("a@b.co", "pw")
        val token = identityManager.login("a@b.co", "pw").accessToken
        smsCredentials.accessToken = "sms"
        // A 401 then a 200: the test expects one refresh and one retry, so the call ends at 200
        // and two requests are recorded.
        assertEquals(200, call(401, 200))
        val request = api.takeRequest()
        assertEquals("Bearer $token", request.getHeader("Authorization"))
        assertEquals("sms", request.getHeader("x-p97-smsToken"))
        assertEquals(deviceId, request.getHeader("x-p97-deviceid"))
        // The retried request must carry the new access token, which must differ from the first.
        val refreshed = identityManager.p97IdCredentials!!.accessToken
        assertEquals("Bearer $refreshed", authorization())
        assertNotEquals(token, refreshed)

        // Two 401s in a row: the call returns the second 401, and the test expects both
        // credentials to be cleared.
        assertEquals(401, call(401, 401))
        assertNull(identityManager.p97IdCredentials)
        assertNull(smsCredentials.accessToken)

        // A refresh token the identity server doesn't know makes the refresh fail. No retry then
        // happens, and the queued 200 is never served.
        identityManager.p97IdCredentials = P97IdCredential("", "unknown")
        assertEquals(401, call(401, 200))
        // These two takes drain the requests from the call(401, 401) above, so authorization()
        // reads this call's single request.
        api.takeRequest()
        api.takeRequest()
        assertNull(authorization())
        assertNull(identityManager.p97IdCredentials)
    }

    @Test
    fun signInKeepsTheTokenForTheFingerprintWhichSignsInAgainOrForgetsItOnCancel() {
        identity.addUser("a@b.co", "pw")
        launch()
        // Turns biometrics on before signing in, so that the refresh token and the email get
        // stored.
        view<View>(R.id.relativelayout_enable_biometrics).performClick()
        submit("a@b.co", "pw")
        leftTheFlow()

        launch()
        // The stored token and email make the relaunched screen raise the prompt without any tap.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        leftTheFlow()

        launch()
        view<View>(R.id.imageview_fingerprint).performClick()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() }
        // The test expects this error to clear the stored token.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "canceled")
        waitFor { get<BiometricManager>().getEncryptedBiometricToken() == null }
    }

    @Test
    fun badInputShowsFieldErrorsThatTypingClears() {
        launch()
        submit("", "")
        assertEquals("Enter your email.", error(R.id.textinputlayout_email))
        assertEquals("Enter your password.", error(R.id.textinputlayout_password))
        view<EditText>(R.id.edittext_password).setText("x")
        // Typing into the password field is expected to clear only that field's error.
        waitFor { view<TextInputLayout>(R.id.textinputlayout_password).error == null }
        submit("a@b", "x")
        assertEquals("Enter a valid email.", error(R.id.textinputlayout_email))

        val email = view<EditText>(R.id.edittext_email)
        email.setText("a\uD83D\uDE00@b\u263A.co")
        assertEquals("a@b.co", email.text.toString())
        assertFalse(email.isLongClickable)
    }

    @Test
    fun serviceErrorsShowTheirDialogsAndResetOpensTheResetPage() {
        // The third argument is the error key that the identity server answers with, even when the
        // password is right.
        identity.addUser("reset@b.co", "pw", "error_v6idp_force_password_reset_error")
        identity.addUser("moved@b.co", "pw", "error_v6idp_is_migrated_user")
        launch()
        submit("reset@b.co", "wrong")
        assertEquals("Wrong email or password. null", dialog())
        submit("reset@b.co", "pw")
        assertEquals("Reset your password. http://localhost:8097/password/reset", dialog())
        submit("moved@b.co", "pw")
        assertEquals("Your account has moved. package:com.p66.b2c.stationfinder.p66", dialog())
        view<View>(R.id.button_forgot_password).performClick()
        assertEquals("http://localhost:8097/password/reset", opened().dataString)
    }

    @Test
    fun upAndBackLeaveTheFlowAndNoBiometricHardwareHidesItsRow() {
        val framework = RuntimeEnvironment.getApplication().getSystemService(Context.BIOMETRIC_SERVICE)
        // Makes canAuthenticate report failure, so isBiometricSupported is false and the biometric
        // rows are hidden.
        Shadow.extract<ShadowBiometricManager>(framework).setCanAuthenticate(false)
        launch()
        assertEquals(View.GONE, view<View>(R.id.relativelayout_enable_biometrics).visibility)
        assertEquals(View.GONE, view<View>(R.id.textview_biometrics_description).visibility)
        // The click at toolbar child index 1 is this test's up press.
        view<androidx.appcompat.widget.Toolbar>(R.id.materialtoolbar).getChildAt(1).performClick()
        leftTheFlow()
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        leftTheFlow()
    }

    /**
     * Raw SQL on the test thread through Room's open helper.
     */
    private val logs get() = get<LogsDatabase>().openHelper.writableDatabase

    private fun insertLogs(count: Int) {
        // Rows get logId 1 to count and a date equal to their number, so a higher id means a newer
        // row.
        for (i in 1..count) logs.execSQL("INSERT INTO Log (date, message) VALUES (?, ?)", arrayOf(i, "message $i"))
    }

    private fun countLogs() = logs.query("SELECT COUNT(*) FROM Log").use { it.moveToFirst(); it.getInt(0) }

    /** Flings on MainActivity's container, beside the login views. */
    private fun fling(dx: Float, dy: Float) {
        val time = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // Three events 10 ms apart, starting at (5, 100) and moving dx/2 and dy/2 per step. So
            // fling(-200f, 0f) ends 200 px left, and fling(0f, 350f) ends 350 px down.
            view<View>(R.id.container).dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, action, 5f + dx * i / 2, 100f + dy * i / 2, 0))
        }
    }

    @Test
    fun swipeLeftThenDownMailsTheNewest1000LogsAndDeletesTheOlderAndDeleteLogsAllOfThem() {
        launch()
        insertLogs(1001)
        // A down fling with no left fling before it must not export; the 200 ms sleep gives a
        // wrong export time to show up.
        fling(0f, 350f)
        Thread.sleep(200)
        assertNull(shadowOf(activity).nextStartedActivity)
        fling(-200f, 0f)
        fling(0f, 350f)
        val intent = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals("message/rfc822", intent.type)
        assertEquals("content://com.p97.authui.provider/cache/Logs.html", intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        val html = File(activity.cacheDir, "Logs.html").readText()
        // Newest first: message 1001 must come before message 1000. The trailing < keeps "message
        // 10" and the like from matching, so the next check looks for row 1 alone.
        assertTrue(html.indexOf("message 1001") in 0 until html.indexOf("message 1000"))
        assertFalse(html.contains("message 1<"))
        // The one older row is deleted, which leaves exactly 1000.
        assertEquals(1000, countLogs())
        get<LogsExporterManager>().deleteLogs()
        // The count is polled because the deletion isn't expected to be finished when deleteLogs
        // returns.
        waitFor { countLogs() == 0 }
    }

    /**
     * Rewinding to position 0 lets the creator read from the start of what was written.
     */
    private fun <T> parcelled(value: Parcelable, creator: Parcelable.Creator<T>): T =
            Parcel.obtain().run { value.writeToParcel(this, 0); setDataPosition(0); creator.createFromParcel(this) }

    @Test
    fun fleetCardRequestAndPromptSurviveAParcel() {
        val provider = CapstoneFleetProviderData(arrayOf("diesel"), "Fleet", "capstone", arrayOf("pin"), "card-1", true)
        val request = RegisterCapstoneFleetCardRequest(null, "device", EncryptionBlock("key-1", "data"), "Truck", provider, false, "ref-9")
        val copy = parcelled(request, RegisterCapstoneFleetCardRequest.CREATOR)
        assertArrayEquals(provider.allowedProducts, copy.providerData.allowedProducts)
        assertArrayEquals(provider.prompts, copy.providerData.prompts)
        // Data class equality compares arrays by reference. So the arrays are checked by content
        // above, then the originals are swapped back in before the rest is compared.
        assertEquals(request, copy.copy(providerData = copy.providerData.copy(allowedProducts = provider.allowedProducts, prompts = provider.prompts)))
        val prompt = CapstoneFleetPromptData("odometer", "12345")
        assertEquals(prompt, parcelled(prompt, CapstoneFleetPromptData.CREATOR))
    }
}
