/*
 * Request body carrying one required markup percentage; decoding fails if it is absent.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class ApproveRequest(val markupPercent: Double)
