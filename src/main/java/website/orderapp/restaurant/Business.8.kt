/*
 * Shows a dialog for setting one day's special hours for a restaurant, with a date, a
 * closed-all-day switch, opening and closing times and an optional reason. Save trims the date and
 * checks it against DATE_PATTERN, then calls updateDate on a coroutine. A non-null result calls
 * onDone; otherwise an error shows and the buttons work again. While busy is true, both buttons
 * are disabled and dismissing the dialog does nothing.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlinx.coroutines.launch
import website.orderapp.core.Restaurant

@Composable
private fun DateDialog(restaurant: Restaurant, onDone: () -> Unit, onCancel: () -> Unit) {
    // This scope belongs to the composition, so a save still running is cancelled if the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Defaults to tomorrow, closed all day.
    var date by remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    // Starts as closed, so the time fields are hidden when the dialog first opens.
    var closed by remember { mutableStateOf(true) }
    var opens by remember { mutableStateOf("10:00") }
    var closes by remember { mutableStateOf("16:00") }
    var reason by remember { mutableStateOf("") }
    // Error text shown under the fields; editing any field clears it.
    var problem by remember { mutableStateOf<String?>(null) }
    // Set before the save starts and cleared only when it fails; on success it stays true until
    // onDone runs.
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val day = date.trim()
                    if (!day.matches(DATE_PATTERN)) {
                        // Only the date is checked; the times and reason are sent as typed.
                        problem = "Pick the date as YYYY-MM-DD."
                        return@TextButton
                    }
                    problem = null
                    busy = true
                    scope.launch {
                        // A closed day is sent as the single window 00:00–00:00. An open day sends
                        // the typed times, so the defaults give one window from 10:00 to 16:00.
                        // The reason may be empty.
                        val saved = updateDate(
                            restaurant.slug,
                            day,
                            if (closed) listOf(hoursWindow("00:00", "00:00")) else listOf(hoursWindow(opens, closes)),
                            reason,
                        )
                        if (saved != null) {
                            onDone()
                        } else {
                            // Clearing busy lets the user change the fields and press Save again.
                            problem = businessError(ErrorStatus)
                            busy = false
                        }
                    }
                },
            ) {
                Text(if (busy) "Saving…" else "Save")
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onCancel) { Text("Cancel") }
        },
        title = { Text("Special hours") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.common)) {
                OutlinedTextField(
                    value = date,
                    onValueChange = { date = it; problem = null },
                    label = { Text("Date") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                RowToggle(label = "Closed that day", checked = closed, onCheckedChange = { closed = it })
                // Hiding the time fields keeps their values, so turning the switch off again shows
                // the earlier times.
                if (!closed) {
                    OutlinedTextField(
                        value = opens,
                        onValueChange = { opens = it; problem = null },
                        label = { Text("Opens") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = closes,
                        onValueChange = { closes = it; problem = null },
                        label = { Text("Closes") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it; problem = null },
                    label = { Text("Reason (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
