package website.orderapp.core.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/** A screen with a top bar ([onBack] adds a back arrow and takes the back key), snackbar and [bottomBar]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    BackHandler(onBack != null) { onBack?.invoke() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title)
                        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                },
                actions = actions,
            )
        },
        bottomBar = bottomBar,
        snackbarHost = { SnackbarHost(LocalSnackbar.current) },
        content = content,
    )
}

/** A dialog with a [title], [content], and [cancel] and [action] buttons. */
@Composable
fun AppDialog(
    title: String,
    onCancel: () -> Unit,
    cancel: @Composable () -> Unit,
    action: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = action,
        dismissButton = cancel,
        title = { Text(title) },
        text = content,
    )
}

/** Asks before doing something: [confirm] calls [onConfirm] then [onDismiss]; Cancel calls [onDismiss]. */
@Composable
fun ConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(); onDismiss() }) { Text(confirm) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/** Says there is nothing here yet, with any [content] below. */
@Composable
fun EmptyState(headline: String, body: String, content: @Composable () -> Unit = {}) {
    Column(Modifier.padding(16.dp)) {
        Text(headline, style = MaterialTheme.typography.titleMedium)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

/** An error message, or nothing when [text] is null. */
@Composable
fun ErrorBanner(text: String?) {
    if (text == null) return
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.small, MaterialTheme.colorScheme.errorContainer) {
        Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/** A labelled text field; a [KeyboardType.Password] one is masked. */
@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** An outlined button. */
@Composable
fun GhostButton(text: String, icon: ImageVector? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier) { Label(text, icon, false) }
}

/** A filled button; off and showing progress while [busy]. */
@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector? = null,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(onClick, modifier, enabled && !busy) { Label(text, icon, busy) }
}

@Composable
private fun Label(text: String, icon: ImageVector?, busy: Boolean) {
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else icon?.let { Icon(it, null, Modifier.size(18.dp)) }
    if (busy || icon != null) Spacer(Modifier.size(8.dp))
    Text(text)
}

/** A section heading, with the [count] after it when given. */
@Composable
fun SectionTitle(text: String, count: Int? = null) {
    Text(
        if (count == null) text else "$text ($count)",
        Modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** [cents] in [currencyCode], formatted for [locale] (a language tag such as "en-ZA"). */
fun money(cents: Int, currencyCode: String, locale: String): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale))
        .apply { currency = Currency.getInstance(currencyCode) }
        .format(cents / 100.0)

private val SHORT = DateTimeFormatter.ofPattern("d MMM HH:mm")

/** A short local date and time for an ISO date-time; null for null, the text itself when unreadable. */
fun dateTime(iso: String?): String? {
    if (iso == null) return null
    runCatching { return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(SHORT) }
    runCatching { return LocalDateTime.parse(iso).format(SHORT) }
    runCatching { return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMM")) }
    return iso
}

/** Opens [url] in the browser. */
fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
