package website.orderapp.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The app-wide state: whether it is set up, and its API client. */
object OrderApp {
    /** True once [init] has run. */
    var ready = false
        private set

    /** The API client; set by [init]. */
    lateinit var api: Api
        private set

    /** Points [api] at the system property `orderapp.api`, else the live site. */
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context) {
        val url = System.getProperty("orderapp.api") ?: "https://orderapp.website"
        if (!::api.isInitialized || api.baseUrl != url) api = Api(url)
        ready = true
    }
}

/** A failed request; [shown] is the text a person is shown. */
class ApiException(val shown: String) : Exception(shown)

/** The body of an order action: a handover code or a note. */
@Serializable
data class ActionBody(val code: String? = null, val note: String? = null)

@Serializable
private class SignInBody(val email: String, val password: String, val accountType: AccountType)

@Serializable
private class SignedIn(val token: String, val user: User)

@Serializable
private class Problem(val message: String? = null)

/** JSON over HTTP to the OrderApp server at [baseUrl], as the signed-in [user]. */
class Api(val baseUrl: String) {
    /** The JSON format; unknown keys are ignored. */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Encoders for bodies that are not core's own; the first non-null answer wins. */
    val encoders = mutableListOf<(Any) -> String?>()

    /** The signed-in user, or null; Compose redraws when it changes. */
    var user by mutableStateOf<User?>(null)
        private set

    private var token: String? = null

    /** Sends [method] to [path] with an optional JSON [body]; returns the reply text. */
    suspend fun call(method: String, path: String, body: String?): String? = withContext(Dispatchers.IO) {
        val (code, text) = try {
            val c = URL(baseUrl + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("Accept", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            code to (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
        } catch (e: IOException) {
            throw ApiException("No connection to OrderApp.")
        }
        if (code !in 200..299) {
            throw ApiException(runCatching { json.decodeFromString(Problem.serializer(), text!!).message }.getOrNull() ?: "That did not work.")
        }
        text
    }

    /** Encodes [body]: core's own request types here, any other through [encoders]. */
    fun encode(body: Any): String = when (body) {
        is MemberRequest -> json.encodeToString(MemberRequest.serializer(), body)
        is MenuItem -> json.encodeToString(MenuItem.serializer(), body)
        is ActionBody -> json.encodeToString(ActionBody.serializer(), body)
        is SignInBody -> json.encodeToString(SignInBody.serializer(), body)
        else -> encoders.firstNotNullOfOrNull { it(body) }
            ?: throw IllegalArgumentException("No encoder for ${body::class.java.name}")
    }

    /** Signs in as an account of [type], keeping the token and [user]. */
    suspend fun signIn(email: String, password: String, type: AccountType) {
        val text = call("POST", "/api/auth/sign-in", encode(SignInBody(email, password, type)))
        val signed = json.decodeFromString(SignedIn.serializer(), text ?: "")
        token = signed.token
        user = signed.user
    }

    /** Forgets the token and the user. */
    fun signOut() {
        token = null
        user = null
    }
}
