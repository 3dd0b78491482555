/*
 * Renders the body of the opening-hours screen from a live HoursView as three parts: a status
 * card, a seven-row weekly schedule, and a list of dates that override it. The composable changes
 * no data itself. Its add and remove buttons only write to the MutableState holders passed in, so
 * the caller owns whatever dialogs or requests follow. A pending removal is a pair: a relative
 * path holding the item's id and version, and a readable label for display. Every edit control
 * depends on editable; when it is false, a note about roles replaces them.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.dateTime

/**
 * Indexed by dayOfWeek minus one, so day 1 is Monday and day 7 is Sunday; both the weekly rows and
 * the removal labels depend on this order.
 */
private val DAY_NAMES = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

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
                            text = if (view.state.open) "Closes ${view.state.openUntil.dateTime()}"
                                else view.state.opensNextAt?.let { "Opens ${it.dateTime()}" }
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
                for (dayIndex in 1..7) {
                    val day = dayIndex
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
