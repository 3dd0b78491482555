/*
 * Shows a bordered bar with a restaurant's kitchen state and sends kitchen requests to the server.
 * PauseBar polls the kitchen view through a Live holder and draws a Surface around
 * pauseBarContent. It passes its coroutine scope, live holder, snackbar and busy flag down to that
 * content. pauseBarAct posts to a kitchen sub-path, raises the busy flag during the request and
 * reloads the live data afterwards so the bar redraws from the server's state.
 */
package website.orderapp.restaurant

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.openLink
import website.orderapp.core.ui.rememberLive

// This part of the file holds the approval documents link, the restaurant pause bar,
// its busy-flag accessors, and the action that sends kitchen requests.
// Members used here but declared in other parts of the file:
// fun getApi(): Api
// @Composable fun pauseBarContent(kitchen: KitchenView, scope: CoroutineScope, restaurant: Restaurant, live: Live<KitchenView>, snackbar: SnackbarHostState, busy: MutableState<Boolean>)
private fun openRestaurantDocuments(context: Context, restaurant: Restaurant) {
    // The URL is the API base URL plus a hash route holding the restaurant id, so id 7 gives base
    // + "/#/restaurants/7/documents".
    openLink(context, getApi().baseUrl + "/#/restaurants/" + restaurant.id + "/documents")
}

@Composable
fun PauseBar(restaurant: Restaurant) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Kitchen state is polled every 30 seconds
    val live = rememberLive(restaurant.id, intervalMs = 30_000L) {
        val api = getApi()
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

private fun pauseBarBusyValue(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setPauseBarBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/**
 * The path is appended after the restaurant id. A non-null body is encoded by the API, and a null
 * body sends none. The launched Job is returned to the caller.
 */
private fun pauseBarAct(scope: CoroutineScope, restaurant: Restaurant, live: Live<KitchenView>,
    snackbar: SnackbarHostState, busy: MutableState<Boolean>, path: String, body: Any?): Job {
    return scope.launch {
        setPauseBarBusy(busy, true)
        try {
            val api = getApi()
            val res = api.call("POST", "/api/kitchen/${restaurant.id}/$path", body?.let { api.encode(it) })
            // The decoded view is discarded; the live data is reloaded instead
            if (!res.isNullOrEmpty()) api.json.decodeFromString(KitchenView.serializer(), res) else Unit as KitchenView
            // Reloading shows the new state at once instead of waiting up to 30 seconds for the
            // next poll.
            live.reload()
        } catch (e: ApiException) {
            // The exception's shown text goes to the snackbar, and the busy flag is still cleared
            // on the next line.
            snackbar.showSnackbar(e.shown)
        }
        setPauseBarBusy(busy, false)
    }
}
