/*
 * Builds the body and the two buttons of a dialog that sets one restaurant's schedule for a single
 * date. All three share the MutableState holders passed in by the caller, so Save reads what the
 * form holds. Save validates the input locally, then calls Restaurants.setDateSchedule in a
 * coroutine, and the busy flag disables both buttons while that call runs.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field

@Composable
// A date or a holiday: a whole closed day, or only certain hours.
private fun dateDialogContent(
    date: MutableState<String>, closed: MutableState<Boolean>,
    opens: MutableState<String>, closes: MutableState<String>, reason: MutableState<String>,
    problem: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Field("Date (YYYY-MM-DD)", date.value, { date.value = it })
        Row {
            FilterChip(selected = closed.value, onClick = { closed.value = true },
                label = { Text("Closed all day") })
            Spacer(Modifier.padding(4.dp))
            FilterChip(selected = !closed.value, onClick = { closed.value = false },
                label = { Text("Open these hours") })
        }
        // Hiding the hour fields keeps their typed values, but Save sends null hours whenever
        // closed is true.
        if (!closed.value) {
            Field("Opens", opens.value, { opens.value = it }, keyboard = KeyboardType.Number)
            Field("Closes", closes.value, { closes.value = it }, keyboard = KeyboardType.Number)
        }
        // Input is cut to its first 120 characters, so pasting 150 characters keeps only 120.
        Field("Why (optional, e.g. public holiday)", reason.value,
            { reason.value = it.take(120) })

        // Shows problem, which Save sets from either its own checks or the server's reply.
        ErrorBanner(problem.value)
    }
}

@Composable
private fun dateDialogAction(
    scope: CoroutineScope, restaurant: Restaurant, onDone: () -> Unit,
    busy: MutableState<Boolean>, date: MutableState<String>,
    closed: MutableState<Boolean>, opens: MutableState<String>,
    closes: MutableState<String>, problem: MutableState<String?>,
    reason: MutableState<String>
) {
    TextButton(
        onClick = {
            val day = runCatching { LocalDate.parse(date.value.trim()) }.getOrNull()
            val open = if (closed.value) null else time(opens.value)
            val shut = if (closed.value) null else time(closes.value)
            problem.value = when {
                day == null -> "The date is written 2026-12-25."
                !closed.value && (open == null || shut == null) -> "Enter both times."
                else -> null
            }
            if (problem.value == null) {
                scope.launch {
                    busy.value = true
                    // A null result from setDateSchedule means success, and busy is cleared before
                    // onDone closes the dialog.
                    problem.value =
                        Restaurants.setDateSchedule(
                            restaurant.id, day, closed = closed.value,
                            opensAt = open, closesAt = shut, reason = reason.value
                        )
                    busy.value = false
                    if (problem.value == null) onDone()
                }
            }
        },
        enabled = !busy.value
    ) { Text("Save") }
}

@Composable
private fun dateDialogCancel(onCancel: () -> Unit, busy: MutableState<Boolean>) {
    // The dialog cannot be cancelled while a save is in progress.
    TextButton(onClick = onCancel, enabled = !busy.value) { Text("Cancel") }
}
