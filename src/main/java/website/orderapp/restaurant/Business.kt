/*
 * Holds helpers for a restaurant's business screens and a banner that shows approval and payout
 * status. ApprovalBar fetches the restaurant's document view as JSON through the shared Api and
 * re-polls it. It draws nothing until data arrives, and it hides once the restaurant is listed
 * with no payout block. Otherwise it lists the outstanding listing steps, or shows the payout
 * block text. businessBody picks the serializer for a request by its runtime type, and returns
 * null for any other type.
 */
package website.orderapp.restaurant

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.AppDialog
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.ConfirmDialog
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.money
import website.orderapp.core.ui.openLink
import website.orderapp.core.ui.rememberLive

/**
 * Day names in Monday-first order.
 * Indexed by dayOfWeek minus one, so day 1 is Monday and day 7 is Sunday; both the weekly rows and
 * the removal labels depend on this order.
 */
private val DAY_NAMES = listOf(
  "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday",
)

/**
 * Maps ledger entry kind codes to the labels shown to the restaurant; a code not listed here has
 * no label.
 */
private val KINDS = mapOf(
  "ORDER_EARNING" to "Order", "DELIVERY_EARNING" to "Delivery", "PARCEL_EARNING" to "Parcel delivery",
  "CASH_COLLECTED" to "Cash you took", "CANCEL_COMPENSATION" to "Paid trip (called off)",
  "PAYOUT" to "Paid to you", "PAYOUT_REVERSED" to "Payout returned", "COLLECTION" to "You paid in",
  "ADJUSTMENT" to "Adjustment", "PURCHASE" to "Shop purchase", "REFUND_CLAWBACK" to "Refund",
  "TIP" to "Tip",
)

/**
 * A getter, so OrderApp.api is read again on every access rather than captured once.
 */
private val api: Api get() = OrderApp.api

/** Encodes a request body with the serializer of its type; an unknown body gives null. */
fun businessBody(body: Any): String? = when (body) {
  is PauseRequest -> api.json.encodeToString(PauseRequest.serializer(), body)
  is WeeklyRequest -> api.json.encodeToString(WeeklyRequest.serializer(), body)
  is ExceptionRequest -> api.json.encodeToString(ExceptionRequest.serializer(), body)
  is ApproveRequest -> api.json.encodeToString(ApproveRequest.serializer(), body)
  is RejectRequest -> api.json.encodeToString(RejectRequest.serializer(), body)
  else -> null
}

/** The "HH:mm" part of a time string, or empty when there is none. */
private fun hhmm(t: String?): String = t?.take(5) ?: ""

@Composable
fun ApprovalBar(restaurant: Restaurant) {
  // Keyed by restaurant id, so a different restaurant starts a fresh live value; the interval is
  // 120 000 ms, two minutes.
  val live = rememberLive<ApprovalView?>(restaurant.id, pollMs = 120_000L) {
    val body = api.call("GET", "/api/restaurant-documents/${restaurant.id}", null)
    if (body.isNullOrEmpty()) null
    else api.json.decodeFromString(ApprovalView.serializer(), body)
  }
  // Draws nothing until a load gives data; an empty reply gives none.
  val view = live.data ?: return
  // Hidden only once the restaurant is listed and payouts are not blocked.
  if (view.listed && view.payoutBlocked == null) return
  val ctx = LocalContext.current
  // Unlisted restaurants get a 2 dp border at full opacity; listed ones with blocked payouts get a
  // fainter 1 dp border at 30% alpha.
  Surface(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    shape = MaterialTheme.shapes.small,
    border = BorderStroke(if (view.listed) 1.dp else 2.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = if (view.listed) 0.3f else 1f)),
  ) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      if (!view.listed) {
        // Counts only listing steps under review; for example remaining 2 and checking 2 gives the
        // "everything is sent" line.
        val checking = view.steps.filter { it.forListing && it.status == "IN_REVIEW" }.size
        Text("Customers cannot find ${restaurant.name} yet", fontWeight = FontWeight.Bold)
        // The checking > 0 test keeps remaining 0 from matching an empty count.
        Text(
          if (view.remaining == checking && checking > 0) "Everything is sent - OrderApp is checking it."
          else "OrderApp approves every restaurant first. Still to do:",
          style = MaterialTheme.typography.bodySmall,
        )
        // Steps under review appear too, marked "being checked".
        for (step in view.steps.filter { it.forListing && it.status != "APPROVED" }) {
          // A rejected step with reason "blurry" reads "not accepted: blurry"; other statuses fall
          // back to the step detail, then "to do".
          val how = when (step.status) {
            "IN_REVIEW" -> "being checked"
            "REJECTED" -> "not accepted" + (step.rejectionReason?.let { ": $it" } ?: "")
            else -> step.detail ?: "to do"
          }
          Text("• ${step.label} - $how", style = MaterialTheme.typography.bodySmall)
        }
      } else {
        // Reached only when listed, so payoutBlocked is non-null here because of the early return.
        Text("No payouts yet", fontWeight = FontWeight.SemiBold)
        Text(view.payoutBlocked ?: "", style = MaterialTheme.typography.bodySmall)
      }
      // Context was read during composition, because LocalContext.current cannot be read inside
      // the click lambda.
      GhostButton("Send documents on the website", Icons.Filled.Add,
        onClick = { openRestaurantDocuments(ctx, restaurant) })
    }
  }
}

/*
 * Shows a bordered bar with a restaurant's kitchen state and sends kitchen requests to the server.
 * PauseBar polls the kitchen view through a Live holder and draws a Surface around
 * pauseBarContent. It passes its coroutine scope, live holder, snackbar and busy flag down to that
 * content. pauseBarAct posts to a kitchen sub-path, raises the busy flag during the request and
 * reloads the live data afterwards so the bar redraws from the server's state.
 */

private fun openRestaurantDocuments(context: Context, restaurant: Restaurant) {
    // The URL is the API base URL plus a hash route holding the restaurant id, so id 7 gives base
    // + "/#/restaurants/7/documents".
    openLink(context, api.baseUrl + "/#/restaurants/" + restaurant.id + "/documents")
}

@Composable
fun PauseBar(restaurant: Restaurant) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Kitchen state is polled every 30 seconds
    val live = rememberLive(restaurant.id, pollMs = 30_000L) {
        val res = api.call("GET", "/api/kitchen/${restaurant.id}", null)
        if (!res.isNullOrEmpty()) api.json.decodeFromString(KitchenView.serializer(), res) else Unit as KitchenView
    }
    // Until the first load yields data, the composable returns early and draws nothing.
    val kitchen = live.data ?: return
    // The flag is remembered so it survives recomposition, and pauseBarAct sets and clears it.
    val busy = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(if (kitchen.paused) 2.dp else 1.dp,
            MaterialTheme.colorScheme.onSurface.copy(alpha = if (kitchen.paused) 1f else 0.3f)),
    ) {
        pauseBarContent(kitchen, scope, restaurant, live, snackbar, busy)
    }
}

/**
 * The path is appended after the restaurant id. A non-null body is encoded by the API, and a null
 * body sends none. The launched Job is returned to the caller.
 */
private fun pauseBarAct(scope: CoroutineScope, restaurant: Restaurant, live: Live<KitchenView>,
    snackbar: SnackbarHostState, busy: MutableState<Boolean>, path: String, body: Any?): Job {
    return scope.launch {
        busy.value = true
        try {
            val res = api.call("POST", "/api/kitchen/${restaurant.id}/$path", body?.let { api.encode(it) })
            // The decoded view is discarded; the live data is reloaded instead
            if (!res.isNullOrEmpty()) api.json.decodeFromString(KitchenView.serializer(), res)
            // Reloading shows the new state at once instead of waiting up to 30 seconds for the
            // next poll.
            live.reload()
        } catch (e: ApiException) {
            // The exception's shown text goes to the snackbar, and the busy flag is still cleared
            // on the next line.
            snackbar.showSnackbar(e.shown)
        }
        busy.value = false
    }
}

/*
 * Shows a kitchen's order status and lets staff pause or resume ordering. pauseBarContent reads
 * the kitchen state that PauseBar hands it, then shows either a resume button or a
 * row of chips that set a pause length. Every action goes through act: pauseBarAct sets busy,
 * posts, clears busy and then reloads the state. A failed request appears only as a
 * snackbar message.
 */

// Shows whether the kitchen takes orders: a resume button while paused,
// otherwise a row of chips that pause new orders for a fixed time.
@Composable
private fun pauseBarContent(
    kitchen: KitchenView,
    scope: CoroutineScope,
    restaurant: Restaurant,
    live: Live<KitchenView>,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
) {
    // Kept across recompositions; while true, it disables the chips and is passed to the resume
    // button, so a second tap cannot start another request.
    val busyNow = busy.value

    // Sends a pause or resume request, then reloads the kitchen state.
    fun act(path: String, body: Any?) = pauseBarAct(scope, restaurant, live, snackbar, busy, path, body)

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
                    busyNow,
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
                                enabled = !busyNow,
                                leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                            )
                        }
                }
            }
        }
    }
}

/*
 * Shows a restaurant's opening hours from a live-loaded view and opens dialogs to add weekly or
 * date rules or to remove an entry. Each dialog's visibility sits in a remembered state holder,
 * and the holder itself, not its value, goes to the content and helpers so they can open or close
 * dialogs.
 */

/** Opening hours: the weekly rhythm plus date rules.
 * Edits are live.
 */
@Composable
fun HoursScreen(restaurant: Restaurant, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val live = rememberLive(restaurant.id, pollMs = 0L) {
        val text = api.call("GET", "/api/hours/${restaurant.id}", null)
        // An empty reply carries no body to decode.
        if (!text.isNullOrEmpty()) api.json.decodeFromString(HoursView.serializer(), text) else Unit as HoursView
    }
    val editable = restaurant.canEditMenu()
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
        ConfirmDialog(
            title = "Remove $label?",
            message = "Customers see the change at once.",
            confirm = "Remove",
            onConfirm = { hoursRemoveConfirmed(scope, removingState, restaurant, path, live, snackbar) },
            // Clearing removing ends the confirm dialog, since the block above only runs while it
            // is non-null.
            onDismiss = { removing = null },
        )
    }
    if (adding) WeeklyDialog(
        restaurant = restaurant,
        // Receives addingState so saving can close the dialog.
        onDone = { hoursAddDone(live, addingState) },
        onCancel = { adding = false },
    )
    if (addingDate) DateDialog(
        restaurant = restaurant,
        // Same pattern as the weekly dialog, using addingDateState.
        onDone = { hoursAddDateDone(live, addingDateState) },
        onCancel = { addingDate = false },
    )
}

/*
 * Renders the body of the opening-hours screen from a live HoursView as three parts: a status
 * card, a seven-row weekly schedule, and a list of dates that override it. The composable changes
 * no data itself. Its add and remove buttons only write to the MutableState holders passed in, so
 * the caller owns whatever dialogs or requests follow. A pending removal is a pair: a relative
 * path holding the item's id and version, and a readable label for display. Every edit control
 * depends on editable; when it is false, a note about roles replaces them.
 */

/**
 * Body of the opening hours screen: the current open state, the weekly times and the dates that
 * differ from them.
 */
@Composable
private fun HoursScreenContent(
    live: Live<HoursView>,
    editable: Boolean,
    /** Pending "remove this" — a weekly window's path plus a label, or an exception's. */
    removing: MutableState<Pair<String, String>?>,
    adding: MutableState<Boolean>,
    addingDate: MutableState<Boolean>,
    padding: PaddingValues,
) {
    Column(modifier = Modifier.padding(padding)) {
        // Everything below is built only from the HoursView that LiveContent hands to this block.
        LiveContent(live) { view ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            text = if (view.state.open) "Open now" else "Closed now",
                            fontWeight = FontWeight.Bold,
                        )
                        // When open, shows the closing time from openUntil; when closed, shows
                        // opensNextAt, or a fallback sentence if that is null.
                        Text(
                            text = if (view.state.open) "Closes ${dateTime(view.state.openUntil)}"
                                else view.state.opensNextAt?.let { "Opens ${dateTime(it)}" }
                                    ?: "Nothing scheduled in the next two weeks",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "All times are local to ${view.timeZone}.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                SectionTitle("Every week")
                // This hint sits above the day rows, which are still drawn so each day reads
                // "Closed".
                if (view.weekly.isEmpty()) Text("No opening times yet - customers cannot order.")
                // Always draws all seven days, even days with no windows; only windows whose
                // dayOfWeek is 1 to 7 ever appear.
                for (day in 1..7) {
                    // Each day gets only its own windows, ordered by opensAt, so windows of
                    // 17:00-22:00 and 11:00-14:00 on day 2 are listed under Tuesday with the 11:00
                    // one first.
                    val windows = view.weekly.filter { it.dayOfWeek == day }.sortedBy { it.opensAt }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The day name takes 0.35 of the row width and the windows column takes
                        // the remaining 0.65.
                        Text(DAY_NAMES[day - 1], modifier = Modifier.weight(0.35f), fontWeight = FontWeight.Medium)
                        Column(modifier = Modifier.weight(0.65f)) {
                            if (windows.isEmpty()) Text("Closed", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            for (w in windows) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A window opening at 22:00 and closing at 02:00 gets the
                                    // "(next day)" suffix, because its closesAt is smaller than
                                    // its opensAt.
                                    Text(
                                        "${hhmm(w.opensAt)} - ${hhmm(w.closesAt)}" +
                                            // A window that crosses midnight has closesAt < opensAt.
                                            if (w.closesAt < w.opensAt) " (next day)" else "",
                                        modifier = Modifier.weight(1f),
                                    )
                                    if (editable) {
                                        TextButton({
                                            // Records the removal as path weekly/{id} with the
                                            // window's version as a query parameter, paired with
                                            // the day name and time range as its label; setting
                                            // this state is the only effect of the click.
                                            removing.value = "weekly/${w.id}?version=${w.version}" to
                                                "${DAY_NAMES[day - 1]} ${hhmm(w.opensAt)} - ${hhmm(w.closesAt)}"
                                        }) { Text("Remove") }
                                    }
                                }
                            }
                        }
                    }
                    HorizontalDivider()
                }
                // Only raises the adding flag; the caller decides what opens in response.
                if (editable) GhostButton("Add opening times", Icons.Filled.Add, onClick = { adding.value = true })

                SectionTitle("Dates that differ")
                Text(
                    "Public holidays, special hours and closures. An override replaces the weekly times for that date.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (view.exceptions.isEmpty()) Text("None.")
                // Overrides are shown in the order the view supplies them; unlike weekly windows,
                // they are not sorted here.
                for (e in view.exceptions) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(e.exceptionDate, fontWeight = FontWeight.Medium)
                            // A closed date shows "Closed" instead of times, and an optional
                            // reason is appended after a middle dot.
                            Text(
                                text = (if (e.closed) "Closed" else "${hhmm(e.opensAt)} - ${hhmm(e.closesAt)}") +
                                    (e.reason?.let { " · $it" } ?: ""),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (editable) {
                            TextButton({
                                // The path follows the same id-plus-version form as weekly
                                // windows, but the label is only the date.
                                removing.value = "exceptions/${e.id}?version=${e.version}" to e.exceptionDate
                            }) { Text("Remove") }
                        }
                    }
                }
                // Like the weekly add button, this only sets a flag for the caller to act on.
                if (editable) GhostButton("Add a date", Icons.Filled.Add, onClick = { addingDate.value = true })

                // Read-only users get this note in place of the add and remove controls hidden
                // above.
                if (!editable) {
                    Text(
                        "Your role can read the hours; an owner or manager changes them.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/*
 * Backs the opening-hours editor: dialog callbacks clear the caller's MutableState flags that show
 * each dialog, then either reload the Live list or start a background save. Removal hides its
 * confirm dialog before the save coroutine starts. Typed clock times are normalised to "HH:mm" by
 * time(). WeeklyDialog keeps its own form state in remember and applies one opening span to the
 * ticked weekdays.
 */

/** Confirmed a removal: close the dialog at once, then drop the row in the background. */
private fun hoursRemoveConfirmed(
    scope: CoroutineScope,
    removing: MutableState<Pair<String, String>?>,
    restaurant: Restaurant,
    path: String,
    live: Live<HoursView>,
    snackbar: SnackbarHostState,
) {
    // Clearing removing first hides the confirm dialog straight away, so a slow save launched in
    // scope never keeps it on screen.
    removing.value = null
    scope.launch { resetHours(restaurant, path, live, snackbar) }
}

// ---- HOURS ----

/** Called once the add dialog is done writing - close it and refresh the list. */
private fun hoursAddDone(live: Live<HoursView>, adding: MutableState<Boolean>) {
    adding.value = false
    // The reload comes after closing, so the list picks up whatever the dialog just wrote.
    live.reload()
}

/** Called once the add-date dialog is done writing - close it and refresh. */
private fun hoursAddDateDone(live: Live<HoursView>, addingDate: MutableState<Boolean>) {
    addingDate.value = false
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

/*
 * Collects a set of weekdays plus an opening and a closing time in a dialog, then saves them as
 * the restaurant's weekly hours. Chip clicks and text fields write into remembered state. Save
 * checks that state and only then launches the suspend save on the composition's coroutine scope.
 * While saving, busy disables both buttons; success calls onDone, and failure puts the exception
 * message into the error banner.
 */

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
                    val open = time(opens.value)
                    val shut = time(closes.value)
                    problem.value =
                        when {
                            // Only the first failing check is reported, so with no days picked and
                            // a bad opening time the user sees just the day message.
                            days.value.isEmpty() -> "Pick at least one day."
                            open == null -> "Opens is not a time."
                            shut == null -> "Closes is not a time."
                            else -> null
                        }
                    if (problem.value == null) scope.launch {
                        // The non-null assertions depend on the checks above, which leave problem
                        // null only when both times parsed to non-null values.
                        saveWeeklyDialogAction(restaurant, open, shut, days.value, busy, problem, onDone)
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
            Field("Opens (e.g. 09:00)", opens.value, { opens.value = it }, keyboard = KeyboardType.Number)
            Field(
                "Closes (e.g. 21:00; 02:00 is the next day)",
                closes.value,
                { closes.value = it },
                keyboard = KeyboardType.Number
            )
            // Shows the latest check or save message, which the next Save press that passes every
            // check clears.
            ErrorBanner(problem.value)
        }
    }
}

/*
 * Shows a dialog for setting one day's special hours for a restaurant, with a date, a
 * closed-all-day switch, opening and closing times and an optional reason. The form, Save and
 * Cancel are dateDialogContent, dateDialogAction and dateDialogCancel, which share its state
 * holders. While busy is true, both buttons
 * are disabled and dismissing the dialog does nothing.
 */

@Composable
private fun DateDialog(restaurant: Restaurant, onDone: () -> Unit, onCancel: () -> Unit) {
    // This scope belongs to the composition, so a save still running is cancelled if the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Defaults to tomorrow, closed all day.
    val date = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    // Starts as closed, so the time fields are hidden when the dialog first opens.
    val closed = remember { mutableStateOf(true) }
    val opens = remember { mutableStateOf("10:00") }
    val closes = remember { mutableStateOf("16:00") }
    val reason = remember { mutableStateOf("") }
    // Error text shown under the fields.
    val problem = remember { mutableStateOf<String?>(null) }
    // Set before the save starts and cleared when it ends; on success it stays true until
    // onDone runs.
    val busy = remember { mutableStateOf(false) }

    AppDialog(
        title = "Special hours",
        // Don't let a backdrop/escape tap close the dialog while a save is in flight.
        onCancel = { if (!busy.value) onCancel() },
        cancel = { dateDialogCancel(onCancel, busy) },
        action = { dateDialogAction(scope, restaurant, onDone, busy, date, closed, opens, closes, problem, reason) },
    ) {
        dateDialogContent(date, closed, opens, closes, reason, problem)
    }
}

/*
 * Shows a screen for checking one menu import of a restaurant: it loads the import, then lets the
 * user approve it with a markup or reject it, through ImportViewContent. The load runs through
 * rememberLive, and LiveContent shows the body only once that load has a result. Four remembered
 * state values drive the UI: the typed markup, an error message, a busy flag that disables the
 * approve button, and a rejecting flag that shows a confirmation dialog outside the scaffold. Rejecting
 * takes two steps: the Reject button only raises the flag, and the dialog's confirm lowers it and
 * sends the rejection.
 */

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
    val live = rememberLive(importId, pollMs = 0L) {
        // The GET sends no body, and the response text may be null or empty, which the next check
        // handles.
        val body = api.call("GET", base, null)
        // An empty body is not decoded.
        if (body.isNullOrEmpty()) Unit as ImportView
        else api.json.decodeFromString(ImportView.serializer(), body)
    }

    val markup = remember { mutableStateOf("") }
    // A null value means no error line is drawn.
    val problem = remember { mutableStateOf<String?>(null) }
    // While true, the approve button is disabled and shows its progress.
    val busy = remember { mutableStateOf(false) }
    val rejecting = remember { mutableStateOf(false) }

    AppScaffold("A menu to check", restaurant.name, onBack) { padding ->
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            LiveContent(live) { view ->
                ImportViewContent(restaurant, view, base, scope, snackbar, onBack, problem, busy, rejecting, markup)
            }
        }
    }

    // Dismissing only closes the dialog, leaving any error message as it was.
    if (rejecting.value) ConfirmDialog(
        "Reject this menu?",
        "Nothing from it reaches your menu. A corrected file can be sent again.",
        confirm = "Reject",
        onConfirm = { launchReject(scope, rejecting, base, onBack, problem) },
        onDismiss = { rejecting.value = false },
    )
}

/*
 * Renders the review screen for one imported menu: the import's outcome if it has been decided,
 * every imported dish with its price, and the approve and reject controls while it is pending and
 * the restaurant may edit its menu. All mutable state (error text, busy flag, reject flag, markup
 * text) lives in MutableState holders owned by the caller, so this body only reads and writes
 * them. The markup text is parsed into pct, which both reprices the preview and is the value
 * handed to launchImport, so the preview and the approval use the same percentage.
 */

// Body of the menu import screen for one import: its status, its dishes grouped by category
// and, while it is still pending, the markup field and the approve/reject actions.
@Composable
private fun ImportViewContent(
    restaurant: Restaurant,
    view: ImportView,
    base: String,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    rejecting: MutableState<Boolean>,
    markup: MutableState<String>,
) {
    // Formats cents in the import's currency and the restaurant's locale; remembered per restaurant
    // and view so the lambda is rebuilt only when either changes.
    val m: (Int) -> String = remember(restaurant, view) { { c -> money(c, view.currencyCode, restaurant.locale) } }
    // The percentage added to every price, kept within 0-100; 0 leaves
    // prices as printed in the file. Marked-up prices are rounded to 10 cents.
    val pct = markup.value.toDoubleOrNull()?.coerceIn(0.0, 100.0) ?: 0.0
    // Rebuilt whenever pct changes. Example: 1250 cents at 15% gives 1437.5, divided by 10 is
    // 143.75, rounded to 144, times 10 is 1440. At 0% the price passes through unrounded, so 1255
    // stays 1255.
    val marked: (Int) -> Int = remember(pct) {
        {
                c ->
            if (pct == 0.0) c else (Math.round(c * (1.0 + pct / 100.0) / 10.0) * 10).toInt()
        }
    }
    // Both conditions are needed: a pending import viewed without edit rights gets no controls,
    // and since the outcome text below only appears for decided imports, it shows neither.
    val pending = view.summary.status == "PENDING" && restaurant.canEditMenu()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ErrorBanner(problem.value)
        // Any decided status other than APPROVED is reported as rejected, and missing counts are
        // shown as 0.
        if (view.summary.status != "PENDING") {
            Text(
                if (view.summary.status == "APPROVED") {
                    "Approved ${dateTime(view.summary.decidedAt)}: ${view.summary.itemsAdded ?: 0} dishes " +
                        "added, ${view.summary.itemsSkipped ?: 0} left as they were."
                } else {
                    "Rejected ${dateTime(view.summary.decidedAt)}."
                },
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The dishes, grouped by category.
        view.dishes.groupBy { it.category }.forEach { (category, dishes) ->
            SectionTitle(category, dishes.size)
            dishes.forEach { dish ->
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(dish.name, fontWeight = FontWeight.Medium)
                        dish.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Option groups with their choices.
                        if (dish.groups.isNotEmpty()) {
                            // Choice prices go through the same marked function as dish prices, so
                            // the markup preview covers them too.
                            Text(
                                dish.groups.joinToString(" \u00b7 ") { g ->
                                    "${g.name}: ${g.choices.joinToString(", ") { c -> importChoiceLabel(m, marked, c) }}"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (dish.exists) {
                            Text(
                                "Already on your menu - stays exactly as it is",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // Dishes already on the menu show a dash instead of a price because the import
                    // leaves them untouched, so the markup never applies to them.
                    Text(if (dish.exists) "-" else m(marked(dish.priceCents)), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
            }
        }
        if (pending) {
            Field(
                "Add a percentage to every price (optional, 0-100)",
                markup.value,
                { s -> markup.value = s.filter { it.isDigit() || it == '.' }.take(5) },
                keyboard = KeyboardType.Decimal,
            )
            Text(
                if (pct > 0) {
                    "Prices above include ${"%.1f".format(pct)}%, rounded to 10 cents. " +
                        "Your \"in-store prices\" tick is then taken off."
                } else {
                    "Prices as printed in the file."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // Passes the clamped pct rather than the raw text, and shares busy and problem with
            // launchImport so the result of the call can show up here.
            PrimaryButton(
                "Approve and add to my menu",
                Icons.Filled.Check,
                busy = busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { launchImport(scope, base, pct, snackbar, onBack, busy, problem) }
            // Only raises the shared rejecting flag; nothing in this body sends a rejection.
            GhostButton("Reject it", Icons.Filled.Close, Modifier.fillMaxWidth()) { rejecting.value = true }
        }
    }
}

/*
 * Starts import actions and shows a restaurant's earnings. launchImport and launchReject start
 * coroutines on the caller's scope that run approveMenu or rejectMenu, sharing the busy and
 * problem state holders with the UI. EarningsScreen loads the earnings statement through
 * rememberLive and passes the live result to the private EarningsScreen inside AppScaffold.
 */

// Label of an import choice, with its surcharge when it has one.
private fun importChoiceLabel(m: (Int) -> String, marked: (Int) -> Int, c: ImportChoice): CharSequence =
    c.name + if (c.priceCents > 0) " +" + m(marked(c.priceCents)) else ""

/**
 * Returns at once; the submit's outcome reaches the screen only through busy, problem, snackbar
 * and onBack.
 */
private fun launchImport(
    scope: CoroutineScope,
    base: String,
    pct: Double,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    scope.launch { approveMenu(base, pct, snackbar, onBack, busy, problem) }
}

private fun launchReject(
    scope: CoroutineScope,
    rejecting: MutableState<Boolean>,
    base: String,
    onBack: () -> Unit,
    problem: MutableState<String?>,
) {
    // Cleared synchronously before the rejection is sent, so the rejecting state resets whatever
    // the request later does.
    rejecting.value = false
    scope.launch { rejectMenu(base, onBack, problem) }
}

@Composable
fun EarningsScreen(restaurant: Restaurant, onBack: () -> Unit) {
    // Keyed on the restaurant id, so showing a different restaurant reloads its statement.
    val live = rememberLive(key = restaurant.id) {
        val text = api.call("GET", "/api/restaurants/${restaurant.id}/earnings", null)
        // An empty response body has no statement to decode.
        if (text.isNullOrEmpty()) Unit as Statement
        else api.json.decodeFromString(Statement.serializer(), text)
    }
    AppScaffold("Earnings", restaurant.name, onBack = onBack) { padding -> EarningsScreen(live, restaurant, padding) }
}

/*
 * Renders a restaurant's earnings page. It formats every
 * amount with one remembered money formatter and labels ledger entries through KINDS.
 */

@Composable
private fun EarningsScreen(live: Live<Statement>, restaurant: Restaurant, padding: PaddingValues) = Column(Modifier.padding(padding)) {
    LiveContent(live) { s ->
        val m: (Int) -> String = remember(s, restaurant) { { cents -> money(cents, s.currencyCode, restaurant.locale) } }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)) {
                Column(Modifier.padding(12.dp)) {
                    // The sign picks the heading and abs strips it from the figure. For example, a
                    // balance of -1250 shows "You owe OrderApp" above m(1250).
                    Text(if (s.balanceCents >= 0) "OrderApp owes you" else "You owe OrderApp", style = MaterialTheme.typography.bodySmall)
                    Text(m(abs(s.balanceCents)), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Today ${m(s.todayCents)} from ${s.todayOrders} orders · this week ${m(s.weekCents)} from ${s.weekOrders}", style = MaterialTheme.typography.bodySmall)
                }
            }
            Text("Payouts and the bank account they go to are on the OrderApp website, under Earnings.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            SectionTitle("Every entry", count = s.entries.size)
            // With no entries the loop below draws nothing, so this message is the only content
            // under the title.
            if (s.entries.isEmpty()) EmptyState("Nothing yet.", "What each finished order earns you shows here.")
            s.entries.forEach { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Kinds missing from KINDS are shown as their raw string.
                        Text(KINDS[e.kind] ?: e.kind, fontWeight = FontWeight.Medium)
                        // listOfNotNull drops a null note, so no trailing separator appears.
                        Text(listOfNotNull(dateTime(e.createdAt), e.note).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                    // Only positive amounts get a "+", for example 500 becomes "+" plus m(500).
                    // Zero gets no prefix, and a negative amount's sign comes from money.
                    Text((if (e.amountCents > 0) "+" else "") + m(e.amountCents), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
            }
        }
    }
}


/*
 * Builds the body and the two buttons of a dialog that sets one restaurant's schedule for a single
 * date. All three share the MutableState holders passed in by the caller, so Save reads what the
 * form holds. Save validates the input locally, then calls saveDateException in a
 * coroutine, and the busy flag disables both buttons while that call runs.
 */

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
                    // saveDateException sets busy, calls onDone on success and puts a failure
                    // into problem.
                    saveDateException(restaurant, day!!, open, shut, onDone, busy, closed, reason, problem)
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

/*
 * Shows a bordered card for each of a restaurant's menu imports that is still pending. The import
 * list is fetched from the server and decoded as a list of ImportSummary. WaitingMenus loads that
 * list through rememberLive, renders each pending entry with its counts and creation time, and
 * hands the chosen import id to the caller through onOpen.
 */

@Composable
fun WaitingMenus(restaurant: Restaurant, onOpen: (String) -> Unit) {
    val state = rememberLive(restaurant.id) {
        // Asks for this restaurant's imports only, and sends no request body.
        val body = api.call("GET", "/api/menu/${restaurant.id}/imports", null)
        if (!body.isNullOrEmpty()) {
            api.json.decodeFromString(ListSerializer(ImportSummary.serializer()), body)
        } else {
            // An empty body has nothing to decode
            Unit as List<ImportSummary>
        }
    }
    // Null data counts as an empty list, and only entries whose status is exactly PENDING get a
    // card, so every other status is hidden.
    for (summary in state.data.orEmpty().filter { it.status == "PENDING" }) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            shape = MaterialTheme.shapes.small,
            border = BorderStroke(
                2.dp,
                MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("A menu is waiting for you", fontWeight = FontWeight.Bold)
                // The counts come straight from the summary, and createdAt is passed through
                // dateTime before it is shown.
                Text(
                    "${summary.itemCount} dishes in ${summary.categoryCount} categories, " +
                        "loaded ${dateTime(summary.createdAt)}. Nothing reaches your menu " +
                        "until you approve it.",
                    style = MaterialTheme.typography.bodySmall,
                )
                PrimaryButton("Check this menu", Icons.Filled.Check) {
                    // Passes the import's id, not the restaurant's, so the caller opens this one
                    // import.
                    onOpen(summary.id)
                }
            }
        }
    }
}
