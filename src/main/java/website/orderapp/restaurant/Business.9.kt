/*
 * Shows a screen for checking one menu import of a restaurant: it loads the import, then lets the
 * user type menu lines and either add them or reject the import. The load runs through
 * rememberLive, and LiveContent shows the form only once that load has a result. Four remembered
 * state values drive the UI: the typed markup, an error message, a busy flag that disables both
 * buttons, and a rejecting flag that shows a confirmation dialog outside the scaffold. Rejecting
 * takes two steps: the Reject button only raises the flag, and the dialog's confirm lowers it and
 * clears the error.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.ConfirmDialog
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.rememberLive

/**
 * Review screen for an imported menu, with a confirmation dialog for rejecting it.
 */
@Composable
fun MenuImportScreen(
    restaurant: Restaurant,
    importId: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // The path combines both ids; for example, restaurant id "r1" and import "i9" give
    // "/api/menu/r1/imports/i9".
    val base = "/api/menu/${restaurant.id}/imports/$importId"
    val live = rememberLive(importId, refreshMs = 0L) {
        val api = getApi()
        // The GET sends no body, and the response text may be null or empty, which the next check
        // handles.
        val body = api.call("GET", base, null)
        // An empty body is not decoded.
        if (body.isNullOrEmpty()) Unit as ImportView
        else api.json.decodeFromString(ImportView.serializer(), body)
    }

    var markup by remember { mutableStateOf("") }
    // A null value means no error line is drawn; it is reset before each add attempt and after a
    // confirmed rejection.
    var problem by remember { mutableStateOf<String?>(null) }
    // While true, both buttons are disabled and the add button's label changes; only the add
    // button sets it here.
    var busy by remember { mutableStateOf(false) }
    var rejecting by remember { mutableStateOf(false) }

    AppScaffold("A menu to check", restaurant.name, onBack) { padding ->
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The loaded value is ignored, so the form below does not depend on what the import
            // contains.
            LiveContent(live) { _ ->
                HorizontalDivider()
                // The weight takes whatever height the Column has left after its fixed-size
                // children.
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Default.Info, null, tint = MaterialTheme.colorScheme.primary)
                    // The weight lets the hint text take the row width left after the icon, so
                    // long text wraps instead of pushing the icon out.
                    Column(Modifier.weight(1f)) {
                        Text("Write the topography yourself", fontWeight = FontWeight.SemiBold)
                        Text(
                            "One item per line: \"<id>  <section>  <name>  <price, GMD>\". " +
                                "Write as many lines as you want",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                OutlinedTextField(
                    value = markup, onValueChange = { markup = it },
                    label = { Text("menu") },
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                )
                // A local copy is needed because a delegated var cannot be smart-cast to non-null.
                val problemNow = problem
                if (problemNow != null) Text(problemNow, color = MaterialTheme.colorScheme.error)
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End) {
                    // This does not reject anything directly; it only opens the confirmation
                    // dialog.
                    OutlinedButton(
                        onClick = { rejecting = true },
                        enabled = !busy,
                    ) { Text("Reject") }
                    // The previous error is cleared before each new attempt.
                    Button(
                        onClick = {
                            problem = null
                            busy = true
                        },
                        enabled = !busy,
                    ) {
                        Text(if (busy) "Adding…" else "Add to the menu")
                    }
                }
            }
        }
    }

    // Dismissing only closes the dialog, leaving any error message as it was.
    if (rejecting) ConfirmDialog(
        "Reject this menu?",
        "Nothing from it reaches your menu. A corrected file can be sent again.",
        confirmLabel = "Reject",
        onConfirm = {
            rejecting = false
            problem = null
        },
        onDismiss = { rejecting = false },
    )
}
