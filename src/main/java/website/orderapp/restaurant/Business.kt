/*
 * Holds helpers for a restaurant's business screens and a banner that shows approval and payout
 * status. ApprovalBar fetches the restaurant's document view as JSON through the shared Api and
 * re-polls it. It draws nothing until data arrives, and it hides once the restaurant is listed
 * with no payout block. Otherwise it lists the outstanding listing steps, or shows the payout
 * block text. businessBody picks the serializer for a request by its runtime type, and returns
 * null for any other type.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.Api
import website.orderapp.core.OrderApp
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.rememberLive

/**
 * Day names in Monday-first order.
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
  val live = rememberLive<ApprovalView>(restaurant.id, intervalMs = 120_000L) {
    val body = api.call("GET", "/api/restaurant-documents/${restaurant.id}", null)
    if (body.isNullOrEmpty()) Unit as ApprovalView
    else api.json.decodeFromString(ApprovalView.serializer(), body)
  }
  // Draws nothing until the first load gives data.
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
        onClick = { android.widget.Toast.makeText(ctx, "Open portal.example and sign in - send your documents in seconds.", android.widget.Toast.LENGTH_LONG).show() })
    }
  }
}
