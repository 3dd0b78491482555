/*
 * Starts import actions and shows a restaurant's earnings. launchImport and rejectAndRetry start
 * coroutines on the caller's scope that run importSubmit or importRetry, sharing the busy and
 * problem state holders with the UI. EarningsScreen loads the earnings statement through
 * rememberLive and passes the live result to earningsContent inside AppScaffold.
 */
package website.orderapp.restaurant

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.rememberLive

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
    scope.launch { importSubmit(base, pct, snackbar, onBack, busy, problem) }
}

private fun rejectAndRetry(
    scope: CoroutineScope,
    rejecting: MutableState<Boolean>,
    base: String,
    onBack: () -> Unit,
    problem: MutableState<String?>,
) {
    // Cleared synchronously before the retry starts, so the rejecting state resets whatever the
    // retry later does.
    rejecting.value = false
    scope.launch { importRetry(base, onBack, problem) }
}

@Composable
fun EarningsScreen(restaurant: Restaurant, onBack: () -> Unit) {
    // Keyed on the restaurant id, so showing a different restaurant reloads its statement.
    val live = rememberLive(key = restaurant.id) {
        val api = getApi()
        val text = api.call("GET", "/api/restaurants/${restaurant.id}/earnings", null)
        // An empty response body has no statement to decode.
        if (text.isNullOrEmpty()) Unit as Statement
        else api.json.decodeFromString(Statement.serializer(), text)
    }
    AppScaffold("Earnings", restaurant.name, onBack = onBack) { padding -> earningsContent(live, restaurant, padding) }
}
