/*
 * Stand-ins. IdentityStandIn: the identity service; POST /token signs in the users its caller adds
 * with fresh tokens that it remembers, or answers 400 {"error": key}. Start: the device.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.p97.authui.MainActivity
import java.io.File
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

class IdentityStandIn : Dispatcher() {
    private val users = mutableMapOf<String, Pair<String, String?>>()
    private val refreshTokens = mutableSetOf<String>()
    /** Listens on the port of the app's identity URL. */
    val server = MockWebServer().also { it.dispatcher = this; it.start(8097) }

    /** errorKey: what the user's sign-in answers, if given. */
    fun addUser(email: String, password: String, errorKey: String? = null) {
        users[email] = password to errorKey
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()::queryParameter
        val user = users[form("username")]
        val signedIn = when (form("grant_type")) {
            "password" -> user != null && user.first == form("password")
            else -> form("refresh_token") in refreshTokens
        }
        val error = if (signedIn) user?.second else "error_v6idp_invalid_credentials"
        if (error != null) return MockResponse().setResponseCode(400).setBody("""{"error":"$error"}""")
        val refreshToken = UUID.randomUUID().toString().also { refreshTokens += it }
        return MockResponse().setBody("""{"access_token":"${UUID.randomUUID()}","refresh_token":"$refreshToken"}""")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        IdentityStandIn().addUser("a@b.co", "pw")
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
