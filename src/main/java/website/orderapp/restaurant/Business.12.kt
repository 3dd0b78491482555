/*
 * Renders a restaurant's business area, which is either an override screen, a lock screen, or a
 * navigation rail beside the chosen page. BusinessContent holds three pieces of state: whether the
 * override screen is open, the current page (stored through BusinessHub per restaurant), and
 * whether the area is unlocked. It checks them in that order. The earnings page formats every
 * amount with one remembered money formatter and labels ledger entries through KINDS.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.money

/**
 * The business pages behind a navigation rail, optionally locked behind a passcode.
 * The last opened page is remembered per restaurant.
 */
@Composable
fun BusinessContent(live: Live, restaurant: Restaurant, onAction: (Action) -> Unit, padding: PaddingValues) {
    // remember has no key here, so the passcode flag computed on first composition is kept even if
    // a different restaurant is passed in later.
    val hub = remember { BusinessHub.passcodes(restaurant.app) }
    var overriding by remember { mutableStateOf(false) }
    // This return comes before the page and unlock states are created, so leaving the override
    // screen creates them again. The page is re-read from BusinessHub, and the unlock flag
    // restarts from its initial value.
    if (overriding) { OverrideScreen(onBack = { overriding = false }, padding); return }
    // Keyed on the restaurant id, so switching restaurants reloads that restaurant's stored page
    // instead of keeping the previous one.
    var where by remember(restaurant.id) { mutableStateOf(BusinessHub.pageFor(restaurant.id)) }
    // Starts unlocked only when passcodes are off. It is keyed per restaurant, so switching
    // restaurants starts that one locked again when passcodes are on.
    var unlocked by rememberSaveable(restaurant.id) { mutableStateOf(!hub) }
    // Persisting each change is what lets pageFor return this page the next time the restaurant is
    // opened.
    fun change(p: Page) { where = p; BusinessHub.remember(restaurant.id, p) }

    // Only LockScreen's callback sets the flag to true; until then nothing below is composed.
    if (!unlocked) { LockScreen("Business", "Open", padding) { unlocked = true }; return }

    Row(Modifier.padding(padding)) {
        NavigationRail {
            // One rail item per Page entry, in declaration order.
            Page.entries.forEach { p ->
                NavigationRailItem(selected = p == where, onClick = { change(p) },
                    icon = { Icon(p.icon, p.label) }, label = { Text(p.label) })
                Spacer(Modifier.height(4.dp))
            }
        }
        Box(Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize()) {
                // Shown only when passcodes are on. Clearing the flag makes the next composition
                // show LockScreen while the current page is kept.
                if (hub) TextButton(onClick = { unlocked = false }, modifier = Modifier.align(Alignment.End)) { Text("Lock") }
                when (where) {
                    // Each page gets zero padding because the outer Row already applied the
                    // caller's padding.
                    Page.Hours -> HoursContent(live, restaurant, onAction, WindowInsets(0, 0, 0, 0).asPaddingValues())
                    // The passcode callback is null here, and the override request switches this
                    // whole composable to OverrideScreen.
                    Page.Staff -> StaffContent(live, restaurant, onAction, onChangePasscode = null, onOverrideCode = { overriding = true }, WindowInsets(0, 0, 0, 0).asPaddingValues())
                    Page.Earnings -> EarningsScreen(live, restaurant, WindowInsets(0, 0, 0, 0).asPaddingValues())
                    Page.Settings -> SettingsContent(live, restaurant, onAction, onChangePasscode = null, onOverrideCode = { overriding = true }, WindowInsets(0, 0, 0, 0).asPaddingValues())
                    Page.Payout -> PayoutContent(live, restaurant, onAction, WindowInsets(0, 0, 0, 0).asPaddingValues())
                    Page.Apps -> AppsContent(onOpen = onAction, WindowInsets(0, 0, 0, 0).asPaddingValues())
                    // The printer key is saved against this restaurant's id. A null onBack means
                    // there is no back action inside the rail.
                    Page.Devices -> PrintersContent(
                        restaurant = restaurant,
                        config = restaurant.app.config,
                        connector = restaurant.app.printers,
                        onSaveKey = { k -> restaurant.app.setPrinterKey(restaurant.id, k) },
                        padding = WindowInsets(0, 0, 0, 0).asPaddingValues(),
                        onBack = null,
                    )
                }
            }
        }
    }
}

@Composable
private fun EarningsScreen(live: Live, restaurant: Restaurant, padding: PaddingValues) = Column(Modifier.padding(padding)) {
    LiveContent(live) { s ->
        val m: (Int) -> String = remember(s, restaurant) { { cents -> money(cents, s.currencyCode, restaurant.locale) } }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, border = androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)) {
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

/**
 * Maps ledger kind codes to display labels. Lookups that miss fall back to the code itself.
 */
private val KINDS = mapOf(
    "gross" to "Order",
    "adjustment" to "Adjustment",
    "payout" to "Payout",
    "reversal" to "Reversal",
)
