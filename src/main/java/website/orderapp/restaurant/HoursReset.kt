/*
 * Deletes one hours resource under the restaurant, chosen by path, then reloads the live hours
 * view. An API failure is shown in the snackbar, and no reload happens.
 */
package website.orderapp.restaurant

import androidx.compose.material3.SnackbarHostState
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.Live

/** A getter, so OrderApp.api is read again on every access rather than captured once. */
private val api: Api get() = OrderApp.api

/** Delete the hours resource at the given path, then reload. */
internal suspend fun resetHours(
    restaurant: Restaurant,
    path: String,
    live: Live<HoursView>,
    snackbar: SnackbarHostState,
) {
    try {
        api.call("DELETE", "/api/hours/${restaurant.id}/$path", null)
        live.reload()
    } catch (e: ApiException) {
        snackbar.showSnackbar(e.shown)
    }
}
