/*
 * Collects a set of weekdays plus an opening and a closing time in a dialog, then saves them as
 * the restaurant's weekly hours. Chip clicks and text fields write into remembered state. Save
 * checks that state and only then launches the suspend save on the composition's coroutine scope.
 * While saving, busy disables both buttons; success calls onDone, and failure puts the exception
 * message into the error banner.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.AppDialog
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field

/** Day-number labels (1 = Monday .. 7 = Sunday, ISO-8601) for the multi-select chip row. */
private val DAY_NAMES = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WeeklyDialog(
    restaurant: Restaurant,
    onDone: () -> Unit,
    onCancel: () -> Unit
) {
    // Because this scope is cancelled when the dialog leaves composition, a save still running at
    // that point is cancelled with it.
    val scope = rememberCoroutineScope()
    // Holds day numbers 1 to 7; each click replaces the whole set so Compose sees a new value and
    // recomposes the chips.
    val days = remember { mutableStateOf(setOf<Int>()) }
    val opens = remember { mutableStateOf("") }
    val closes = remember { mutableStateOf("") }
    // null while every input is valid
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    AppDialog(
        title = "Weekly opening hours",
        onCancel = onCancel,
        cancel = {
            TextButton(
                enabled = !busy.value,
                onClick = onCancel) { Text("Cancel") }
        },
        action = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    val o = time(opens.value)
                    val c = time(closes.value)
                    problem.value =
                        when {
                            // Only the first failing check is reported, so with no days picked and
                            // a bad opening time the user sees just the day message.
                            days.value.isEmpty() -> "Pick at least one day."
                            o == null -> "Opens is not a time."
                            c == null -> "Closes is not a time."
                            else -> null
                        }
                    if (problem.value == null) scope.launch {
                        busy.value = true
                        // The non-null assertions depend on the checks above, which leave problem
                        // null only when both times parsed to non-null values.
                        runCatching { restaurant.saveWeeklyHours(days.value, o!!, c!!) }
                            .onSuccess { onDone() }
                            .onFailure { problem.value = it.message ?: "Could not save." }
                        // Reset after either outcome so the buttons come back on after a failed
                        // save.
                        busy.value = false
                    }
                },
            ) { Text("Save") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The list index is shifted by one to get the day number, so index 0 (Monday) is 1
                // and index 6 (Sunday) is 7.
                DAY_NAMES.forEachIndexed { i, name ->
                    FilterChip(
                        selected = days.value.contains(i + 1),      // ISO-8601 day-of-week, 1 = Monday
                        onClick = { days.value = if (days.value.contains(i + 1)) days.value - (i + 1) else days.value + (i + 1) },
                        label = { Text(name.take(3)) },
                    )
                }
            }
            // The number keyboard is only a hint; any text can still be typed and is checked when
            // Save is pressed.
            Field("Opens (e.g. 09:00)", opens.value, { opens.value = it }, keyboardType = KeyboardType.Number)
            Field(
                "Closes (e.g. 21:00; 02:00 is the next day)",
                closes.value,
                { closes.value = it },
                keyboardType = KeyboardType.Number
            )
            // Shows the latest check or save message, which the next Save press that passes every
            // check clears.
            ErrorBanner(problem.value)
        }
    }
}
