/*
 * Rejects the imported menu at base with a default RejectRequest, then navigates back. Unlike
 * approval, it leaves busy alone and never clears problem.
 */
package website.orderapp.restaurant

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp

/** A getter, so OrderApp.api is read again on every access rather than captured once. */
private val api: Api get() = OrderApp.api

/** Reject the imported menu, then go back. */
internal suspend fun rejectMenu(
    base: String,
    onBack: () -> Unit,
    problem: MutableState<String?>,
) {
    try {
        val text = api.call("POST", "$base/reject", api.encode(RejectRequest()))
        // An empty reply carries no body to decode.
        if (!text.isNullOrEmpty()) {
            api.json.decodeFromString(JsonElement.serializer(), text)
        }
        // This is reached only when the call and any decode succeed; an ApiException keeps the
        // screen open.
        onBack()
    } catch (e: ApiException) {
        problem.value = e.shown
    }
}
