/*
 * Renders one menu entry of a lazy list; the list's item lambda calls the class's invoke operator
 * with an index that picks a MenuItem from the held list. The name and formatted price
 * sit in a weighted column beside an availability switch, with a divider below. The class keeps no
 * state of its own; it only forwards the coroutine scope, changed map, restaurant, snackbar host
 * and live object to menuItemToggle.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import website.orderapp.core.MenuItem
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.money

/**
 * Row content for one entry of the menu list in [MenuTab]: the item's name,
 * its price (marked when unavailable) and a switch that toggles availability.
 */
internal class MenuTabItemContent(
    private val items: List<MenuItem>,
    private val scope: CoroutineScope,
    private val changed: SnapshotStateMap<String, MenuItem>,
    private val restaurant: Restaurant,
    private val snackbar: SnackbarHostState,
    private val live: Live<List<MenuItem>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws, so the list's item count has
        // to match items.
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all width the switch leaves, pinning the switch to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Medium)
                // An available item gets an empty suffix, so only the price shows; an unavailable
                // one gets the marker appended.
                val state = if (item.available) "" else " · off the menu"
                Text(
                    text = "${money(item.priceCents, restaurant.currencyCode, restaurant.locale)}$state",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = item.available,
                onCheckedChange = remember(scope, changed, item, restaurant, snackbar, live) {
                    menuItemToggle(scope, changed, item, restaurant, snackbar, live)
                },
            )
        }
        // Emitted after the Row, so every entry, the last included, is followed by a divider.
        HorizontalDivider()
    }
}
