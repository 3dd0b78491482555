/*
 * Approves the imported menu at base, sending pct, then confirms and navigates back. Progress goes
 * through busy, and the outcome goes through problem.
 */
package website.orderapp.restaurant

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp

/** A getter, so OrderApp.api is read again on every access rather than captured once. */
private val api: Api get() = OrderApp.api

/** Approve the imported menu, confirm it and go back; the problem is cleared on success. */
internal suspend fun approveMenu(
    base: String,
    pct: Double,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    busy.value = true
    // The try is an expression: success yields null and clears any earlier problem, while an
    // ApiException yields its shown message.
    problem.value = try {
        val text = api.call("POST", "$base/approve", api.encode(ApproveRequest(pct)))
        // An empty reply carries no body to decode.
        if (!text.isNullOrEmpty()) {
            api.json.decodeFromString(JsonElement.serializer(), text)
        }
        // showSnackbar suspends until the snackbar is dismissed, so onBack runs only afterwards.
        snackbar.showSnackbar("The menu is added")
        onBack()
        null
    } catch (e: ApiException) {
        e.shown
    }
    busy.value = false
}
