/*
 * Supplies the restaurant account type, branding and home screen to the shared activity base, and
 * registers a body encoder on creation.
 */
package website.orderapp.restaurant

import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import website.orderapp.core.AccountType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.MenuItem
import website.orderapp.core.Order
import website.orderapp.core.OrderApp
import website.orderapp.core.OrderStatus
import website.orderapp.core.Page
import website.orderapp.core.Restaurant
import website.orderapp.core.ui.AccountCard
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.Opening
import website.orderapp.core.ui.OrderAction
import website.orderapp.core.ui.OrderAppActivity
import website.orderapp.core.ui.OrderCard
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.historyItems
import website.orderapp.core.ui.rememberHistory
import website.orderapp.core.ui.rememberLive

class MainActivity : OrderAppActivity() {
    override val accountType = AccountType.RESTAURANT
    override val appName = "OrderApp Restaurant"
    override val tagline = "OrderApp Foods: run your kitchen's orders"
    override val logo = R.drawable.logo

    @Composable
    override fun Home() { RestaurantHome() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register the business body encoder once the app is ready
        if (OrderApp.ready && OrderApp.api.encoders.isEmpty()) {
            OrderApp.api.encoders.add { businessBody(it) }
        }
    }
}

/*
 * Builds the restaurant side of the app in Compose: a home screen loads the user's restaurants,
 * settles on one, and shows Orders, Menu and Account tabs for it. RestaurantHome keeps the chosen
 * restaurant id, the tab index and an overlay key in saveable state. A non-null overlay key
 * replaces the tabbed screen with a full-screen view until that view's back or done callback sets
 * the key back to null. KitchenTab sorts the live active orders into status groups, each with its
 * own actions, and then lists finished orders a page at a time. MenuTab loads the menu per
 * restaurant, lays local dish edits over it and groups the dishes by category.
 */

/**
 * A getter, so every use reads OrderApp.api afresh rather than keeping the value from the first
 * call.
 */
private val api: Api get() = OrderApp.api

/** The signed-in owner's or manager's restaurants. Two or more, and they pick one. */
@Composable
fun RestaurantHome() {
    // Passes pollMs = 0L, while KitchenTab's active orders use rememberLive's default.
    val live = rememberLive(pollMs = 0L) {
        val text = api.call("GET", "/api/restaurants", null)
        // An empty body cannot be read as a list.
        if (!text.isNullOrEmpty()) api.json.decodeFromString<List<Restaurant>>(text) else Unit as List<Restaurant>
    }
    // Saveable, so the pick, tab and overlay survive recreation of the activity. A saved id that
    // is no longer in the reloaded list simply fails to match at the line that derives current.
    var chosenId by rememberSaveable { mutableStateOf<String?>(null) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // "people", "hours", "earnings", "copy" or "import:<id>", layered over the tabs.
    var over by rememberSaveable { mutableStateOf<String?>(null) }

    val restaurants = live.data
    // The saved id wins. Failing that, a list of exactly one restaurant is chosen by itself. For
    // example, one restaurant with chosenId null gives that restaurant, while three restaurants
    // with chosenId null give null and the picker shows.
    val current = restaurants?.let { it.firstOrNull { r -> r.id == chosenId } ?: it.singleOrNull() }

    // A push tap lands back on the kitchen's orders.
    val opening = Opening.target
    // Keyed on the target, so the effect runs again each time a new target arrives. It resets the
    // screen only when take() hands back a value.
    LaunchedEffect(opening) {
        if (Opening.take() != null) {
            over = null
            tab = 0
        }
    }

    // Covers two cases: the list is still loading or failed (null), or several restaurants exist
    // and none is chosen yet. LiveContent handles the load state, and the picker or the empty
    // state covers the rest.
    if (restaurants == null || current == null) {
        AppScaffold(title = "Choose a restaurant") { padding ->
            Column(Modifier.padding(padding)) {
                LiveContent(live) { list ->
                    if (list.isEmpty()) {
                        Column(Modifier.padding(16.dp)) {
                            EmptyState(
                                headline = "You have no restaurants yet.",
                                body = "Add your restaurant, its menu and its opening hours on the OrderApp website at ${api.baseUrl}, then come back.",
                            )
                            AccountCard()
                        }
                    } else {
                        RestaurantPicker(list) {
                            chosenId = it
                        }
                    }
                }
            }
        }
        // Stops here so the tabbed scaffold below never runs without a current restaurant.
        return
    }

    when {
        // Each overlay branch returns, so the scaffold and tabs are not composed while an overlay
        // is showing.
        over == "people" -> return PeopleScreen(current, onBack = { over = null }) {
            // The roster changed, so drop the pick and reload the restaurant list.
            over = null
            chosenId = null
            live.reload()
        }
        over == "hours" -> return HoursScreen(current) { over = null }
        over == "earnings" -> return EarningsScreen(current) { over = null }
        // The key carries an id after the "import:" prefix. The prefix is stripped and the rest is
        // passed on, so "import:abc" hands "abc" to MenuImportScreen.
        over?.startsWith("import:") == true -> return MenuImportScreen(
            current,
            over!!.removePrefix("import:"),
        ) { over = null }
        over == "copy" -> {
            // Lists every other restaurant in the list whose canEditMenu() is true. The current
            // one is always left out.
            val others = restaurants.filter { it.id != current.id && it.canEditMenu() }
            return MenuCopyScreen(current, others, onBack = { over = null }, onCopied = { over = null })
        }
    }

    // The order here must match the tab indexes: 0 and 1 have their own branches below, and every
    // other index falls to the Account branch. The title is read as tabs[tab].first, so tab must
    // stay within 0..2.
    val tabs = listOf(
        "Orders" to Icons.Filled.Receipt,
        "Menu" to Icons.Filled.RestaurantMenu,
        "Account" to Icons.Filled.Person,
    )

    AppScaffold(
        title = tabs[tab].first,
        subtitle = current.name,
        actions = {},
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icon, null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        val inner = Modifier.padding(padding)
        when (tab) {
            0 -> KitchenTab(current, inner)
            1 -> MenuTab(
                current,
                inner,
                onCopy = if (current.canEditMenu()) ({ over = "copy" }) else null,
                onImport = { over = "import:$it" },
            )
            // Account tab.
            else -> Column(
                inner.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AccountCard()
                SectionTitle("This restaurant")
                GhostButton("Opening hours", Icons.Filled.Schedule) { over = "hours" }
                // Earnings and People are shown only to owners.
                if (current.isOwner()) {
                    GhostButton("Earnings", Icons.Filled.Payments) { over = "earnings" }
                }
                if (current.isOwner()) {
                    SectionTitle("This restaurant")
                    GhostButton("People", Icons.Filled.Group) { over = "people" }
                    Text(
                        "Add a manager or another owner, or remove someone.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switcher appears only with two or more restaurants. A pick also resets to
                // the Orders tab.
                if (restaurants.size > 1) {
                    SectionTitle("Switch restaurant")
                    RestaurantPicker(restaurants) {
                        chosenId = it
                        tab = 0
                    }
                }
            }
        }
    }
}

@Composable
private fun RestaurantPicker(list: List<Restaurant>, onPick: (String) -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keys are restaurant ids, and a Lazy list needs every key to be distinct.
        items(list, key = { it.id }) { r ->
            GhostButton(r.name) { onPick(r.id) }
        }
    }
}

@Composable
fun KitchenTab(restaurant: Restaurant, modifier: Modifier) {
    // Active orders come live; finished ones are fetched a page at a time.
    val live = rememberLive(restaurant.id) {
        // Only active orders come from this request. Finished ones use the paged request below, 20
        // at a time, with the offset that rememberHistory supplies.
        val text = api.call("GET", "/api/orders/restaurant/${restaurant.id}?part=active", null)
        if (!text.isNullOrEmpty()) api.json.decodeFromString<List<Order>>(text) else Unit as List<Order>
    }
    val history = rememberHistory(restaurant.id) { offset ->
        val text = api.call("GET", "/api/orders/restaurant/${restaurant.id}?part=finished&limit=20&offset=$offset", null)
        if (!text.isNullOrEmpty()) api.json.decodeFromString<Page<Order>>(text) else Unit as Page<Order>
    }
    // The approval and pause bars sit above the order list, whatever state the list is in.
    Column(modifier) {
        ApprovalBar(restaurant)
        PauseBar(restaurant)
    LiveContent(live) { orders ->
        LaunchedEffect(orders) { history.loadPage() }
        // The empty state needs all three: no active orders, no finished ones, and history not
        // loading. While history is still fetching, the list shows instead.
        if (orders.isEmpty() && history.total == 0 && !history.loading) {
            EmptyState(
                headline = "No orders yet.",
                body = "Customers near you can order whenever you are open.",
            )
        } else {
            // Each group is a title, its orders and the actions on each card. READY orders are
            // split three ways by orderType and driverUserId: a READY order that is not COLLECTION
            // and has no driver goes to "Waiting for the driver" with no actions, then moves to
            // the handover group once driverUserId is set. Statuses not named here are not shown
            // in any group.
            val groups = listOf(
                Triple(
                    "New - accept or decline",
                    orders.filter { it.status == OrderStatus.PLACED },
                    listOf(
                        OrderAction("accept", "Accept", Icons.Filled.Check, primary = true),
                        OrderAction(
                            "reject", "Decline",
                            Icons.Filled.Close,
                            confirm = "The customer is told the restaurant could not take it. This cannot be undone.",
                        ),
                    ),
                ),
                Triple(
                    "In the kitchen",
                    orders.filter { it.status == OrderStatus.ACCEPTED },
                    listOf(OrderAction("ready", "Ready for collection", Icons.Filled.Check, primary = true)),
                ),
                // A collection ends in the kitchen, handed across the counter.
                Triple(
                    "Waiting for the customer to collect",
                    orders.filter { it.status == OrderStatus.READY && it.orderType == "COLLECTION" },
                    listOf(
                        OrderAction(
                            "collected", "Handed over", Icons.Filled.Check, primary = true,
                            codePrompt = "Ask the customer for the 4-digit collection code in their app.",
                        ),
                    ),
                ),
                Triple(
                    "Waiting for the driver",
                    orders.filter { it.status == OrderStatus.READY && it.orderType != "COLLECTION" && it.driverUserId == null },
                    emptyList<OrderAction>(),
                ),
                Triple(
                    "Driver on the way - hand over",
                    orders.filter { it.status == OrderStatus.READY && it.orderType != "COLLECTION" && it.driverUserId != null },
                    listOf(
                        OrderAction(
                            "handover", "Handed to the driver", Icons.Filled.Check, primary = true,
                            codePrompt = "Ask the driver for the 4-digit driver code in their app.",
                        ),
                    ),
                ),
                Triple(
                    "Out for delivery",
                    orders.filter { it.status == OrderStatus.PICKED_UP },
                    emptyList<OrderAction>(),
                ),
            )
            LazyColumn(
                contentPadding = PaddingValues(16.dp, 8.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                for ((title, group, actions) in groups) {
                    // Empty groups get neither a header nor items. Headers are keyed "h-" plus the
                    // title, which stays unique because the titles differ.
                    if (group.isEmpty()) continue
                    item(key = "h-$title") { SectionTitle(title, group.size) }
                    // OrderCard gets live.reload() as its callback, so it can have the active list
                    // fetched again.
                    items(group, key = { it.id }) { order -> OrderCard(order, actions) { live.reload() } }
                }
                // Finished orders come after all active groups and are shown without actions.
                historyItems(history, "Finished", key = { it.id }) { order ->
                    OrderCard(order)
                }
            }
        }
    }
    }
}

@Composable
fun MenuTab(
    restaurant: Restaurant,
    modifier: Modifier,
    onCopy: (() -> Unit)? = null,
    onImport: (String) -> Unit = {},
) {
    // The scope and snackbar are handed to every MenuTabItemContent along with the live menu.
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // One request fetches up to 200 items, and only the rows of the page are kept.
    val live = rememberLive(restaurant.id, pollMs = 0L) {
        val text = api.call("GET", "/api/menu/${restaurant.id}/items?limit=200", null)
        (if (!text.isNullOrEmpty()) api.json.decodeFromString<Page<MenuItem>>(text) else Unit as Page<MenuItem>).rows
    }
    // Local edits override the loaded rows.
    val changed = remember(restaurant.id) { mutableStateMapOf<String, MenuItem>() }

    Column(modifier) {
    LiveContent(live) { loaded ->
        val items = loaded.map { changed[it.id] ?: it }
        if (items.isEmpty()) {
            EmptyState(
                headline = "The menu is empty.",
                body = "Add categories and dishes on the OrderApp website, or copy the menu of another of your restaurants.",
            ) {
                if (onCopy != null) {
                    GhostButton("Copy from another restaurant", Icons.Filled.ContentCopy) { onCopy() }
                }
            }
        } else LazyColumn(
            contentPadding = PaddingValues(16.dp, 8.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Only restaurants whose menu can be edited get the waiting imports row, which calls
            // onImport with an id.
            if (restaurant.canEditMenu()) item(key = "imports") { WaitingMenus(restaurant, onImport) }

            if (onCopy != null) item(key = "copy") {
                GhostButton("Copy from another restaurant", Icons.Filled.ContentCopy) { onCopy() }
            }
            // Dishes without a category are gathered under "Other". groupBy keeps categories in
            // the order they first appear in the rows.
            val byCategory = items.groupBy { it.categoryName ?: "Other" }
            for ((category, list) in byCategory) {
                item(key = "c-$category") { SectionTitle(category, list.size) }
                // Each row shares the changed map and live with this tab, so a change a row stores
                // there shows through the mapping above.
                items(list.size, key = { list[it].id }) { index ->
                    MenuTabItemContent(list, scope, changed, restaurant, snackbar, live)(this, index)
                }
            }
        }
    }
    }
}

/** The switch of a menu row: stores the item with its new availability and shows the reply at once. */
internal fun menuItemToggle(
    scope: CoroutineScope,
    changed: SnapshotStateMap<String, MenuItem>,
    item: MenuItem,
    restaurant: Restaurant,
    snackbar: SnackbarHostState,
    live: Live<List<MenuItem>>,
): (Boolean) -> Unit = { available ->
    scope.launch {
        try {
            val path = "/api/menu/${restaurant.id}/items/${item.id}"
            val text = api.call("PUT", path, api.encode(item.copy(available = available)))
            if (!text.isNullOrEmpty()) changed[item.id] = api.json.decodeFromString(MenuItem.serializer(), text)
        } catch (e: ApiException) {
            snackbar.showSnackbar(e.shown)
        }
    }
}
