/*
 * Posts one weekly-hours request per chosen day, in ascending day order, and calls onDone only
 * after all succeed; the first ApiException stops the loop and sets problem.
 */
package website.orderapp.restaurant

import androidx.compose.runtime.MutableState
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Restaurant

/** A getter, so OrderApp.api is read again on every access rather than captured once. */
private val api: Api get() = OrderApp.api

internal suspend fun saveWeeklyDialogAction(
    restaurant: Restaurant,
    opens: String?,
    closes: String?,
    days: Set<Int>,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    onDone: () -> Unit,
) {
    busy.value = true
    try {
        for (d in days.sorted()) {
            val body = api.call("POST", "/api/hours/${restaurant.id}/weekly", api.encode(WeeklyRequest(d, opens!!, closes!!)))
            // The reply is read as a WeeklyHour; an empty reply carries no body to decode.
            if (!body.isNullOrEmpty()) api.json.decodeFromString(WeeklyHour.serializer(), body)
        }
        onDone()
    } catch (e: ApiException) {
        problem.value = e.shown
    }
    // Reached both after onDone and after an ApiException, so busy clears in either case.
    busy.value = false
}
