package website.orderapp.core.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.AccountType
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp

/** The snackbar of the screen being shown. */
val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/** The order a push tap opened the app on. */
object Opening {
    /** The order id of the last push tap not yet taken, or null. */
    var target by mutableStateOf<String?>(null)
        internal set

    /** Returns [target] and clears it. */
    fun take(): String? = target.also { target = null }
}

/** The base activity: the sign-in screen until someone is signed in, then [Home]. */
abstract class OrderAppActivity : ComponentActivity() {
    /** The kind of account that signs in here. */
    abstract val accountType: AccountType

    /** The app's name on the sign-in screen. */
    abstract val appName: String

    /** The line under the name on the sign-in screen. */
    abstract val tagline: String

    /** The drawable shown on the sign-in screen. */
    abstract val logo: Int

    /** The screen once signed in. */
    @Composable
    abstract fun Home()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrderApp.init(this)
        open(intent)
        setContent {
            MaterialTheme {
                CompositionLocalProvider(LocalSnackbar provides remember { SnackbarHostState() }) {
                    Surface(Modifier.fillMaxSize()) {
                        if (OrderApp.api.user == null) SignIn() else Home()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent?) {
        intent?.getStringExtra("orderId")?.let { Opening.target = it }
    }

    @Composable
    private fun SignIn() {
        var email by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(logo), null, Modifier.size(96.dp))
            Text(appName, style = MaterialTheme.typography.headlineSmall)
            Text(tagline, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Field("Email", email, { email = it; error = null }, KeyboardType.Email)
            Field("Password", password, { password = it; error = null }, KeyboardType.Password)
            ErrorBanner(error)
            PrimaryButton(
                "Sign in",
                busy = busy,
                modifier = Modifier.fillMaxWidth(),
                enabled = email.isNotBlank() && password.isNotEmpty(),
            ) {
                busy = true
                scope.launch {
                    try {
                        OrderApp.api.signIn(email.trim(), password, accountType)
                    } catch (e: ApiException) {
                        error = e.shown
                    } finally {
                        busy = false
                    }
                }
            }
        }
    }
}
