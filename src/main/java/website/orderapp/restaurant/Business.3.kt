/*
 * Shows a kitchen's order status and lets staff pause or resume ordering. PauseBar reads the
 * kitchen state from the source that kitchenLive returns, then shows either a resume button or a
 * row of chips that set a pause length. Every action goes through act: it sets busy, posts through
 * sendKitchenAction, clears busy and then reloads the state. A failed request appears only as a
 * snackbar message.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import kotlinx.coroutines.launch
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.dateTime

// Shows whether the kitchen takes orders: a resume button while paused,
// otherwise a row of chips that pause new orders for a fixed time.
@Composable
fun PauseBar(
    restaurant: Restaurant?,
    session: Session,
    backKey: Int,
    layerKey: Int,
    focusKey: Int,
    snackbar: SnackbarHostState,
    onOpenKitchenSound: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept across recompositions; while true, it disables the chips and is passed to the resume
    // button, so a second tap cannot start another request.
    var busy by remember { mutableStateOf(false) }
    if (restaurant == null) return
    // The kitchen source is rebuilt only when the restaurant id, backKey or layerKey changes, so
    // changing one of those keys forces a fresh load.
    val live = remember(restaurant.id, backKey, layerKey) { kitchenLive(session, restaurant.id) }

    // Sends a pause or resume request, then reloads the kitchen state.
    fun act(path: String, body: Any?) = scope.launch {
        // busy is cleared before refresh, so the controls are enabled again even while the reload
        // is still running.
        busy = true
        sendKitchenAction(restaurant, path, body, snackbar)
        busy = false
        live.refresh()
    }

    // Nothing is drawn until the kitchen state has loaded.
    val kitchen = live.data ?: return
    Surface(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (kitchen.paused) {
                Text("Paused - customers cannot order", fontWeight = FontWeight.Bold)
                // listOfNotNull drops missing parts: a reason "Busy kitchen" with no end time
                // shows just "Busy kitchen", and if both are null the line is empty.
                Text(
                    listOfNotNull(
                        kitchen.pauseReason,
                        kitchen.pausedUntil?.let { "back at ${dateTime(it)}" },
                    ).joinToString(" - "),
                    style = MaterialTheme.typography.bodySmall,
                )
                PrimaryButton(
                    "Take orders again", Icons.Filled.PlayArrow,
                    busy,
                ) { act("resume", null) }
            } else {
                Text("Taking orders", fontWeight = FontWeight.SemiBold)
                Text(
                    "Too busy? Pause new orders for a while:",
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each pair holds the minutes sent and the chip's label; tapping "1 hour"
                    // posts PauseRequest(minutes = 60, reason = "Busy kitchen") to the pause path.
                    listOf(15 to "15 min", 30 to "30 min", 60 to "1 hour", 120 to "2 hours")
                        .forEach { (minutes, label) ->
                            FilterChip(
                                selected = false,
                                onClick = {
                                    act(
                                        "pause",
                                        PauseRequest(minutes = minutes, reason = "Busy kitchen")
                                    )
                                },
                                label = { Text(label) },
                                enabled = !busy,
                                leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                            )
                        }
                }
            }
        }
    }
}

/**
 * path is added to the end of the kitchen URL ("pause" or "resume"); an error with no message
 * falls back to a generic text.
 */
private suspend fun sendKitchenAction(restaurant: Restaurant, path: String, body: Any?, snackbar: SnackbarHostState) {
    Api.bizJson(
        "POST",
        "/api/restaurants/${restaurant.idOrDemo()}/kitchen/$path",
        body, idempotent = true
    )
        .onFailure { snackbar.showSnackbar(it.message ?: "That did not work.") }
}
