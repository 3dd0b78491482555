/*
 * Shows a restaurant's opening hours from a live-loaded view and opens dialogs to add weekly or
 * date rules or to remove an entry. Each dialog's visibility sits in a remembered state holder,
 * and the holder itself, not its value, goes to the content and helpers so they can open or close
 * dialogs.
 */
package website.orderapp.restaurant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.ConfirmDialog
import website.orderapp.core.ui.localSnackbar
import website.orderapp.core.ui.rememberLive

/** Opening hours: the weekly rhythm plus date rules.
 * Edits are live.
 */
@Composable
fun HoursScreen(restaurant: Restaurant, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = localSnackbar.current
    val live = rememberLive(restaurant.id, refreshMs = 0L) {
        val text = api.call("GET", "/api/hours/${restaurant.id}", null)
        // An empty reply carries no body to decode.
        if (!text.isNullOrEmpty()) api.json.decodeFromString(HoursView.serializer(), text) else Unit as HoursView
    }
    val editable = canEditMenu(restaurant)
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    val addingDateState = remember { mutableStateOf(false) }
    var addingDate by addingDateState
    // Holds the path and label of the entry awaiting confirmation; null keeps the confirm dialog
    // hidden.
    val removingState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var removing by removingState
    AppScaffold("Opening hours", restaurant.name, onBack) { padding ->
        HoursScreenContent(live, editable, removingState, addingState, addingDateState, padding)
    }
    removing?.let { (path, label) ->
        val removeHours = remember(scope, restaurant, path, live, snackbar) {
            {
                removeHoursEntry(scope, removingState, restaurant, path, live, snackbar)
            }
        }
        // Clearing removing ends the confirm dialog, since the block above only runs while it is
        // non-null.
        val dismiss = remember { { removing = null } }
        ConfirmDialog(
            title = "Remove $label?",
            message = "Customers see the change at once.",
            confirm = "Remove",
            onConfirm = removeHours,
            onDismiss = dismiss,
        )
    }
    if (adding) WeeklyDialog(
        restaurant = restaurant,
        onDone = remember(live) {
            {
                // Receives addingState so saving can close the dialog; rebuilt whenever live
                // changes.
                saveWeekly(live, addingState)
            }
        },
        onCancel = remember { { adding = false } },
    )
    if (addingDate) DateDialog(
        restaurant = restaurant,
        onDone = remember(live) {
            {
                // Same pattern as the weekly dialog, using addingDateState.
                saveDate(live, addingDateState)
            }
        },
        onCancel = remember { { addingDate = false } },
    )
}
