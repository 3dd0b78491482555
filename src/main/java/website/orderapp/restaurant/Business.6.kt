/*
 * Backs the opening-hours editor: dialog callbacks clear the caller's MutableState flags that show
 * each dialog, then either reload the Live list or start a background save. Removal hides its
 * confirm dialog before the save coroutine starts. Typed clock times are normalised to "HH:mm" by
 * time(). WeeklyDialog keeps its own form state in remember and applies one opening span to the
 * ticked weekdays.
 */
package website.orderapp.restaurant

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.Live

/** Confirmed a removal: close the dialog at once, then drop the row in the background. */
private fun hoursRemoveConfirmed(
    scope: CoroutineScope,
    removing: MutableState<Pair<String, String>?>,
    restaurant: Restaurant,
    path: String,
    live: Live,
    snackbar: SnackbarHostState,
) {
    // Clearing removing first hides the confirm dialog straight away, so a slow save launched in
    // scope never keeps it on screen.
    setRemoving(removing, null)
    scope.launch { saveHoursChange(restaurant, path, live, snackbar) }
}

// ---- HOURS ----

/** Called once the add dialog is done writing - close it and refresh the list. */
private fun hoursAddDone(live: Live, adding: MutableState<Boolean>) {
    setAdding(adding, false)
    // The reload comes after closing, so the list picks up whatever the dialog just wrote.
    live.reload()
}

/** Called once the add-date dialog is done writing - close it and refresh. */
private fun hoursAddDateDone(live: Live, addingDate: MutableState<Boolean>) {
    setAddingDate(addingDate, false)
    live.reload()
}

/**
 * Reads a typed time into "HH:mm", or null if it isn't a valid clock time.
 * Accepts "9:30", "0930", "09:30"; hour 24 is only allowed at exactly :00 (midnight).
 */
private fun time(typed: String): String? {
    val digits = typed.filter { it.isDigit() }
    // Digits are padded to four, then split as hour and minute: "9" becomes "0900", "930" becomes
    // "0930", and "1:5:30" (digits "1530") stays "1530"; five or more digits fail.
    val four = when (digits.length) {
        1, 2 -> digits.padStart(2, '0') + "00"
        3 -> "0$digits"
        4 -> digits
        else -> return null
    }
    val hour = four.take(2).toInt()
    val minute = four.takeLast(2).toInt()
    // "2400" passes and is written as "00:00", while "2430" or "2500" return null.
    if (hour !in 0..24 || minute !in 0..59 || (hour == 24 && minute > 0)) return null
    return "%02d:%02d".format(if (hour == 24) 0 else hour, minute)
}

/**
 * Dialog that opens every ticked weekday from one shared time to another.
 */
@Composable
private fun WeeklyDialog(restaurant: Restaurant, onDone: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds the numbers of the ticked weekdays and starts empty, so no day is selected when the
    // dialog opens.
    var days by remember { mutableStateOf(setOf<Int>()) }
    var opens by remember { mutableStateOf("09:00") }
    var closes by remember { mutableStateOf("21:00") }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Don't let a backdrop/escape tap close the dialog while a save is in flight.
    val cancel: () -> Unit = remember(onCancel) { { if (!busy) onCancel() } }

    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            TextButton(enabled = !busy, onClick = { confirmButton(scope, restaurant, onDone, busy, opens, closes, days, problem) }) {
                Text(if (busy) "Opening…" else "Open them")
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onCancel) { Text("Cancel") } },
        title = { Text("Open the whole week") },
        text = { dialogText(days, opens, closes, problem) },
    )
}
