/*
 * Shows a bordered card for each of a restaurant's menu imports that is still pending. The import
 * list is fetched from the server and decoded as a list of ImportSummary. WaitingMenus loads that
 * list through rememberLive, renders each pending entry with its counts and creation time, and
 * hands the chosen import id to the caller through onOpen.
 */
@file:JvmName("BusinessKt")

package website.orderapp.restaurant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.rememberLive

@Composable
fun WaitingMenus(restaurant: Restaurant, onOpen: (String) -> Unit) {
    val state = rememberLive(restaurant.id) {
        val api = getApi()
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
