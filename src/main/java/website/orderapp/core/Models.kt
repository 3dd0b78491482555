package website.orderapp.core

import kotlinx.serialization.Serializable

/** The kind of account that signs in. */
@Serializable
enum class AccountType { RESTAURANT }

/** A signed-in person. */
@Serializable
data class User(val id: String, val fullName: String = "", val email: String = "")

/** A restaurant and the signed-in user's [role] there. */
@Serializable
data class Restaurant(
    val id: String,
    val name: String = "",
    val role: String = "",
    val locale: String = "en-ZA",
    val currencyCode: String = "ZAR",
)

/** A dish on a menu. */
@Serializable
data class MenuItem(
    val id: String,
    val name: String = "",
    val priceCents: Int = 0,
    val available: Boolean = true,
    val categoryName: String? = null,
)

/** Where an order is: active first, then the finished ones. */
@Serializable
enum class OrderStatus { PLACED, ACCEPTED, READY, PICKED_UP, COLLECTED, DELIVERED, REJECTED, CANCELLED }

/** One line of an order. */
@Serializable
data class OrderLine(val name: String = "", val quantity: Int = 1, val priceCents: Int = 0)

/** A customer's order. */
@Serializable
data class Order(
    val id: String,
    val reference: String? = null,
    val customerName: String? = null,
    val status: OrderStatus = OrderStatus.PLACED,
    val orderType: String = "COLLECTION",
    val driverUserId: String? = null,
    val lines: List<OrderLine> = emptyList(),
    val totalCents: Int = 0,
    val currencyCode: String = "ZAR",
    val placedAt: String? = null,
)

/** One page of [rows] out of [total]. */
@Serializable
data class Page<T>(val rows: List<T> = emptyList(), val total: Int = 0)

/** A restaurant's people and the roles that can be given. */
@Serializable
data class Staff(val members: List<StaffMember> = emptyList(), val roles: List<String> = emptyList())

/** One person at a restaurant. */
@Serializable
data class StaffMember(
    val userId: String,
    val fullName: String = "",
    val email: String = "",
    val roles: List<String> = emptyList(),
)

/** Adds a person by [email], or changes a person's [role]. */
@Serializable
data class MemberRequest(val email: String? = null, val role: String)

/** What copying a menu from [sourceName] adds, or added. */
@Serializable
data class MenuCopyResult(
    val sourceName: String = "",
    val itemsAdded: Int = 0,
    val categoriesAdded: Int = 0,
    val itemsSkipped: Int = 0,
    val photosCopied: Int = 0,
)
