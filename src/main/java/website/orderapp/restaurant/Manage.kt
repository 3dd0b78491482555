/*
 * Two screens for one restaurant. The first manages its people: it loads the staff list, adds a
 * person by email with a chosen role, changes roles and removes people, and asks for confirmation
 * before a removal or before you demote yourself. The second copies a menu from another
 * restaurant: picking a source fetches a preview of what would be added, and a button then runs
 * the copy. Server calls go through the shared Api, and failures reach the user as snackbars or
 * error banners. Each successful staff change returns the full new list, which replaces the shown
 * list without reloading.
 */
package website.orderapp.restaurant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.MemberRequest
import website.orderapp.core.MenuCopyResult
import website.orderapp.core.OrderApp
import website.orderapp.core.Restaurant
import website.orderapp.core.Staff
import website.orderapp.core.StaffMember
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.ConfirmDialog
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.rememberLive

// ───────── People ─────────

private val ROLE_NAMES = mapOf(
    "OWNER" to "Owner",
    "MANAGER" to "Manager",
    "ADMINISTRATOR" to "Administrator",
)

/**
 * Describes each role under its radio button in the add form; a code with no entry shows an empty
 * description through orEmpty.
 */
private val ROLE_DOES = mapOf(
    "OWNER" to "Everything, including these people and the restaurant's details",
    "MANAGER" to "The menu, the opening hours and the orders",
    "ADMINISTRATOR" to "Everything (a role from the older system)",
)

/**
 * A getter, so OrderApp.api is read again on every use instead of being captured once when the
 * file loads.
 */
private val api: Api get() = OrderApp.api

/** Owners, managers and administrators may change the menu. */
fun Restaurant.canEditMenu() = role == "OWNER" || role == "MANAGER" || role == "ADMINISTRATOR"

/** Administrator is treated as owner. */
fun Restaurant.isOwner() = role == "OWNER" || role == "ADMINISTRATOR"

/**
 * Known codes use the table; any other code is lowercased and then only its first character is
 * uppercased, so "KITCHEN_STAFF" is shown as "Kitchen_staff".
 */
private fun roleName(code: String) = ROLE_NAMES[code] ?: code.lowercase().replaceFirstChar { it.uppercase() }

/** A member's single role as a small label. */
@Composable
private fun RoleBadge(code: String) {
    Text(roleName(code), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
}

/**
 * The add form, the member cards and the confirmation dialog all read and write the same state
 * below. Each action stores the list the server returns in override, so the cards update at once.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PeopleScreen(restaurant: Restaurant, onBack: () -> Unit, onSelfChanged: () -> Unit) {
    // Requests are launched in this scope, which belongs to the composition, so they are cancelled
    // if the screen leaves.
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // The same base path serves the GET for the list, the POST to add, and the PUT and DELETE on
    // one member's id.
    val base = "/api/restaurants/${restaurant.id}/users"
    // Keyed on the restaurant id, so switching restaurants loads that restaurant's staff.
    val live = rememberLive(restaurant.id, load = {
        val text = api.call("GET", base, null)
        if (!text.isNullOrEmpty()) api.json.decodeFromString(Staff.serializer(), text) else Unit as Staff
    })

    // The staff list the server sent back after the last change, if any.
    var override by remember(restaurant.id) { mutableStateOf<Staff?>(null) }

    // Saveable and keyed on the restaurant, so a half-typed email survives recreation but is reset
    // for a different restaurant.
    var email by rememberSaveable(restaurant.id) { mutableStateOf("") }
    // The form starts with the manager role selected.
    var role by rememberSaveable(restaurant.id) { mutableStateOf("MANAGER") }
    // Cleared as soon as the email is edited, so an old error never stays next to new input.
    var formError by remember(restaurant.id) { mutableStateOf<String?>(null) }
    // Shared by the Add button only, which shows it as its loading state.
    var busy by remember { mutableStateOf(false) }
    // While this is non-null, the confirmation dialog below is shown for that member.
    var asking by remember { mutableStateOf<Pair<StaffMember, String?>?>(null) } // member, newRole (null = remove)

    // If no user is signed in this is null, so no member matches it and every card is treated as
    // someone else's.
    val myId = api.user?.id

    // Sends DELETE when to is null and PUT with the new role otherwise, then takes the returned
    // staff list as the new override. The self check comes first in the when, so a change to your
    // own access never shows a snackbar.
    fun act(member: StaffMember, to: String?) {
        scope.launch {
            try {
                val path = "$base/${member.userId}"
                val text = if (to == null) {
                    api.call("DELETE", path, null)
                } else {
                    api.call("PUT", path, api.encode(MemberRequest(role = to)))
                }
                override = if (!text.isNullOrEmpty()) api.json.decodeFromString(Staff.serializer(), text) else Unit as Staff
                when {
                    // Leaving also lands here because null is not "OWNER"; only promoting yourself
                    // stays on the page.
                    member.userId == myId && to != "OWNER" -> onSelfChanged() // not ours to manage any more
                    to == null -> snackbar.showSnackbar("${member.fullName} removed")
                    else -> snackbar.showSnackbar("${member.fullName} is now ${if (to == "OWNER") "an owner" else "a " + roleName(to).lowercase()}")
                }
            } catch (e: ApiException) { snackbar.showSnackbar(e.message ?: "That did not work") }
        }
    }

    // Shows the dialog and picks its wording from whether the member is you and whether this is a
    // removal or a role change.
    asking?.let { (member, newRole) ->
        val mine = member.userId == myId
        // The else branch only ever means demoting yourself to manager, because the Manager chip
        // sets asking only for your own card and the remove button always passes null.
        val (title, text, confirm) = when {
            newRole == null && mine -> Triple(
                "Leave this restaurant?",
                "You will no longer see this restaurant. An owner would have to add you again.",
                "Leave",
            )
            newRole == null -> Triple(
                "Remove ${member.fullName}?",
                "They will no longer see this restaurant or its orders. Their account stays as it is.",
                "Remove",
            )
            else -> Triple(
                "Stop being an owner?",
                "You keep the menu, the hours and the orders, but not this page. Another owner would have to change it back.",
                "Make me a manager",
            )
        }
        // Confirming calls act with the stored member and role; the trailing lambda clears asking.
        ConfirmDialog(title, text, confirm, { act(member, newRole) }) { asking = null }
    }

    AppScaffold("People", restaurant.name, onBack = onBack) { padding ->
        Column(Modifier.padding(padding)) {
            // The cards read override first and fall back to the loaded list until the first
            // change has succeeded.
            LiveContent(live) { loaded ->
                val list = override ?: loaded
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Fixed keys "add" and "title" sit beside member user ids as item keys, so a
                    // user id that equals either word would clash.
                    item("add") {
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Add a person", fontWeight = FontWeight.SemiBold)
                                Text(
                                    "They need a restaurant account of their own first. Enter the email address they sign in with.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                ErrorBanner(formError)
                                Field("Email address", email, { email = it; formError = null }, keyboard = KeyboardType.Email)
                                // The role choices come from the server list, shown in reverse
                                // order: a list of ["OWNER", "MANAGER"] shows Manager first.
                                list.roles.reversed().forEach { code ->
                                    Row(
                                        Modifier.fillMaxWidth().clickable { role = code },
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        RadioButton(selected = role == code, onClick = { role = code })
                                        Column {
                                            Text(roleName(code))
                                            Text(
                                                ROLE_DOES[code].orEmpty(),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                                // The button is enabled only when the email has non-blank text,
                                // and busy stays set until the request finishes.
                                PrimaryButton("Add", Icons.Filled.Add, busy, enabled = email.isNotBlank()) {
                                    busy = true
                                    scope.launch {
                                        try {
                                            // The email is trimmed before sending, so surrounding
                                            // spaces from typing or pasting are dropped.
                                            val text = api.call("POST", base, api.encode(MemberRequest(email = email.trim(), role = role)))
                                            override = if (!text.isNullOrEmpty()) api.json.decodeFromString(Staff.serializer(), text) else Unit as Staff
                                            // Only the email is cleared after success; the chosen
                                            // role stays for the next person.
                                            email = ""
                                            snackbar.showSnackbar("Added")
                                        } catch (e: ApiException) { formError = e.shown } finally { busy = false }
                                    }
                                }
                            }
                        }
                    }

                    // The count follows whichever list is shown, so it changes as soon as an add
                    // or removal returns.
                    item("title") { SectionTitle("At this restaurant", list.members.size) }

                    // Keying cards by user id keeps each card tied to its person when the override
                    // list replaces the loaded one.
                    items(list.members, key = { it.userId }) { member ->
                        val mine = member.userId == myId
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            member.fullName + if (mine) " (you)" else "",
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        Text(
                                            member.email,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    // With one role, or none, a single badge is shown beside the
                                    // name; with several, the list below is used instead.
                                    if (member.roles.size <= 1) RoleBadge(member.roles.firstOrNull().orEmpty())
                                }

                                // A member with several roles gets each one listed by name under a
                                // heading.
                                if (member.roles.size > 1) {
                                    Text("Roles here", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                                    member.roles.forEach { code ->
                                        Text(
                                            roleName(code),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }

                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("Change role:", style = MaterialTheme.typography.labelLarge)
                                    // Selected only when Manager is the member's only role, so an
                                    // owner who is also a manager shows Owner selected and Manager
                                    // not; tapping Manager then demotes them.
                                    FilterChip(
                                        selected = member.roles == listOf("MANAGER"),
                                        onClick = {
                                            if (member.roles != listOf("MANAGER")) {
                                                // Demoting yourself goes through the dialog;
                                                // demoting someone else is sent at once.
                                                if (mine) asking = member to "MANAGER" else act(member, "MANAGER")
                                            }
                                        },
                                        label = { Text("Manager") },
                                    )
                                    // Promoting to owner is never confirmed, and tapping it does
                                    // nothing for a member who is already an owner.
                                    FilterChip(
                                        selected = "OWNER" in member.roles,
                                        onClick = { if ("OWNER" !in member.roles) act(member, "OWNER") },
                                        label = { Text("Owner") },
                                    )
                                }

                                // Removal always goes through the dialog, for yourself and for
                                // others; the dialog text changes with who it is.
                                TextButton(onClick = { asking = member to null }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                                    Icon(Icons.Filled.PersonRemove, null)
                                    Spacer(Modifier.size(8.dp))
                                    // The label says what will happen to the person reading it.
                                    Text(if (mine) "Leave this restaurant" else "Remove from this restaurant")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ───────── Copy a menu ─────────

@Composable
fun MenuCopyScreen(target: Restaurant, others: List<Restaurant>, onBack: () -> Unit, onCopied: () -> Unit) {
    // Used for the copy request; the preview request runs in LaunchedEffect instead.
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // Saveable and keyed on the target, so the chosen source survives recreation; the preview is
    // fetched again because preview is only remembered.
    var sourceId by rememberSaveable(target.id) { mutableStateOf<String?>(null) }
    var preview by remember(target.id) { mutableStateOf<MenuCopyResult?>(null) }
    var error by remember(target.id) { mutableStateOf<String?>(null) }
    // Disables the copy button while the POST runs.
    var busy by remember { mutableStateOf(false) }

    // Runs again whenever the source changes and cancels a preview request still running for the
    // old one. The preview and error are cleared first, so a count from the previous source is
    // never shown next to the new choice.
    LaunchedEffect(sourceId) {
        preview = null; error = null
        // No source picked yet means no request and an empty preview.
        val from = sourceId ?: return@LaunchedEffect
        try {
            // The preview is a GET on the same path the copy later POSTs to, and its counts feed
            // the card below.
            val text = api.call("GET", "/api/menu/${target.id}/copy-from/$from", null)
            preview = if (!text.isNullOrEmpty()) api.json.decodeFromString(MenuCopyResult.serializer(), text) else Unit as MenuCopyResult
        } catch (e: ApiException) { error = e.shown }
    }

    AppScaffold("Copy a menu", "Into ${target.name}", onBack = onBack) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no other restaurant, only the empty state is shown and none of the copy
            // controls appear.
            if (others.isEmpty()) {
                EmptyState(
                    "You have no other restaurant to copy from.",
                    "Add the other branch to your account, or ask its owner to add you to it under People.",
                )
            } else {
                Text(
                    "Categories, dishes, their options and photos are copied into ${target.name}. Only what is missing here is added: a dish it already has, by name, is left exactly as it is. Afterwards the two menus are separate.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                SectionTitle("Copy from")
                // One radio row per other restaurant; tapping anywhere on the row selects it,
                // which starts a preview.
                others.forEach { other ->
                    Row(
                        Modifier.fillMaxWidth().clickable { sourceId = other.id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = sourceId == other.id, onClick = { sourceId = other.id })
                        Text(other.name)
                    }
                }

                // Shows a preview or copy failure; it is cleared whenever the source changes.
                ErrorBanner(error)

                // The card and the copy button appear only once a preview has arrived. nothing is
                // true when there are no dishes and no categories to add, even if some were
                // skipped.
                preview?.let { result ->
                    val nothing = result.itemsAdded == 0 && result.categoriesAdded == 0
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The photo part appears only when photos would be copied: 5 dishes
                            // with 3 photos read "Dishes to add: 5 · 3 with a photo".
                            Text(
                                "Dishes to add: ${result.itemsAdded}" +
                                    if (result.photosCopied > 0) " · ${result.photosCopied} with a photo" else "",
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text("Categories to add: ${result.categoriesAdded}")
                            Text("Already here, left as they are: ${result.itemsSkipped}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (nothing) {
                                Text(
                                    "${target.name} already has everything on the menu of ${result.sourceName}.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }

                    // Disabled when the preview shows nothing to add, so a copy that would change
                    // nothing is not sent.
                    PrimaryButton(
                        "Copy the menu",
                        Icons.Filled.ContentCopy,
                        busy,
                        enabled = !nothing,
                    ) {
                        // sourceId is set whenever a preview exists, and this check lets from be
                        // used as a non-null value.
                        val from = sourceId ?: return@PrimaryButton
                        busy = true
                        scope.launch {
                            try {
                                // The body is an empty JSON object and the response text is not
                                // read; the count shown is the one from the preview.
                                api.call("POST", "/api/menu/${target.id}/copy-from/$from", "{}")
                                snackbar.showSnackbar("Menu copied to ${target.name}")
                                // Called only after the POST returns without an ApiException and
                                // the snackbar call has returned.
                                onCopied()
                            } catch (e: ApiException) { error = e.shown } finally { busy = false }
                        }
                    }
                }
            }
        }
    }
}
