/*
 * Sends one day's hours override for the restaurant, taking the closed flag and reason from shared
 * Compose state and reporting progress through busy and problem.
 */
package website.orderapp.restaurant

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Restaurant

/** A getter, so OrderApp.api is read again on every access rather than captured once. */
private val api: Api get() = OrderApp.api

/** Save one date-specific hours override, then call onDone. */
internal suspend fun saveDateException(
    restaurant: Restaurant,
    day: LocalDate,
    opens: String?,
    closes: String?,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    reason: MutableState<String>,
    problem: MutableState<String?>,
) {
    busy.value = true
    try {
        // A reason that trims to nothing, such as "  ", is sent as null rather than as an empty
        // string.
        val text = api.call(
            "POST",
            "/api/hours/${restaurant.id}/exceptions",
            api.encode(
                ExceptionRequest(
                    exceptionDate = day.toString(),
                    closed = closed.value,
                    opensAt = opens,
                    closesAt = closes,
                    reason = reason.value.trim().ifEmpty { null },
                ),
            ),
        )
        // An empty reply carries no body to decode.
        if (!text.isNullOrEmpty()) {
            api.json.decodeFromString(HourException.serializer(), text)
        }
        // This runs only after the post and any decode succeed.
        onDone()
    } catch (e: ApiException) {
        // On failure, onDone is skipped and the message stays in problem.
        problem.value = e.shown
    }
    busy.value = false
}
