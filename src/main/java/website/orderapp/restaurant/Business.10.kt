/*
 * Renders the review screen for one imported menu: the import's outcome if it has been decided,
 * every imported dish with its price, and the approve and reject controls while it is pending and
 * the restaurant may edit its menu. All mutable state (error text, busy flag, reject flag, markup
 * text) lives in MutableState holders owned by the caller, so this body only reads and writes
 * them. The markup text is parsed into pct, which both reprices the preview and is the value
 * handed to approveImport, so the preview and the approval use the same percentage.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.money

// Body of the menu import screen for one import: its status, its dishes grouped by category
// and, while it is still pending, the markup field and the approve/reject actions.
@Composable
private fun ImportViewContent(
    me: Restaurant,
    view: ImportView,
    base: String,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
    rejecting: MutableState<Boolean>,
    markup: MutableState<String>,
) {
    // Formats cents in the import's currency and the restaurant's locale; remembered per me and
    // view so the lambda is rebuilt only when either changes.
    val m: (Int) -> String = remember(me, view) { { c -> money(c, view.currencyCode, me.locale) } }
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
    val pending = view.summary.status == "PENDING" && canEditMenu(me)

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
                                    "${g.name}: ${g.choices.joinToString(", ") { c -> choiceLabel(m, marked, c) }}"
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
            // approveImport so the result of the call can show up here.
            PrimaryButton(
                "Approve and add to my menu",
                Icons.Filled.Check,
                busy = busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { approveImport(scope, base, pct, snackbar, onBack, busy, problem) }
            // Only raises the shared rejecting flag; nothing in this body sends a rejection.
            GhostButton("Reject it", Icons.Filled.Close, Modifier.fillMaxWidth()) { rejecting.value = true }
        }
    }
}
