// Stand-in for the OrderApp backend, which can't be had here. It was written from the app's callers
// (src/main/java/website/orderapp/restaurant), keeps its data in memory, seeded afresh for every
// BackendStub instance, and computes every answer from that data and the request.
// Run it alone: java -cp <its classes, kotlin-stdlib, kotlinx-serialization-json> stubs.BackendStubKt 8080
// (port as the argument, or -Dstub.port=N, default 8080); point the app at it with
// -Dorderapp.api=http://127.0.0.1:8080. In tests: BackendStub().start() on a free port, .url, .stop().
//
// Seed (password "secret" for all; times relative to now in Africa/Johannesburg; later ids count from 100):
//   u1 owner@orderapp.test "Nomsa Dlamini", OWNER of r1 and r2; u2 manager@orderapp.test "Marco Rossi",
//   MANAGER at r1; u3 empty@orderapp.test and u4 new@orderapp.test (to add by email): no restaurants;
//   u5 driver@orderapp.test, the driver of o5.
//   r1 "Harbour Grill", listed. Active: o1 PLACED COLLECTION, o2 PLACED DELIVERY, o3 ACCEPTED COLLECTION,
//   o4 READY COLLECTION (code 4321), o5 READY DELIVERY with driver u5 (code 8765), o6 READY DELIVERY,
//   no driver (codes o1 1111, o2 2222, o3 3333, o6 6666). f1..f24 finished, newest first.
//   Menu d1..d6 in Starters, Mains, Desserts (d5 "Seafood platter" unavailable). Import i1 PENDING:
//   4 dishes in Mains and Drinks, "Beef burger" already on the menu. Weekly w1..w7: Mon-Thu and Sat
//   11:00-22:00, Fri 11:00-15:00 and 18:00-02:00; x1 closed on the next 25 December. Ledger:
//   ORDER_EARNING (total less 15%) per COLLECTED/DELIVERED order, TIP, CASH_COLLECTED, ADJUSTMENT, PAYOUT.
//   r2 "Hilltop Deli", unlisted (steps IN_REVIEW, one REJECTED). Menu d7..d9, "Beef burger" shared
//   with r1. Weekly w8..w12 Mon-Fri 08:00-15:00. No orders.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Serves an in-memory restaurant backend over HTTP on the loopback address: each BackendStub seeds
 * its own users, restaurants, orders, menus, hours and ledger, and start binds a server whose one
 * handler runs route while holding the instance's lock. route reads the path, query and JSON body,
 * answers sign-in without a token, and otherwise maps the bearer token to a user and checks their
 * membership through staff, editor or owner before running the handler for the matched pattern.
 * Handlers change the shared maps in place and build their JSON answers from them, so later
 * requests see earlier changes, such as a collected order adding an ORDER_EARNING ledger entry. A
 * Fail becomes its status code with a message body, any other exception becomes 500, and a
 * successful route listed in emptyAnswers is sent with no body.
 */
private val ZONE: ZoneId = ZoneId.of("Africa/Johannesburg")
private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private const val STALE = "Someone changed this in the meantime - reload and try again."

private class Fail(val code: Int, message: String) : Exception(message)

private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

private class User(val id: String, val fullName: String, val email: String, val password: String = "secret")

private class Dish(
    val id: String, val name: String, val priceCents: Int, var available: Boolean, var category: String?,
    val photo: Boolean = false, val groups: JsonArray = JsonArray(emptyList()),
)

private class Line(val name: String, val quantity: Int, val priceCents: Int)

private class Order(
    val id: String, val rid: String, val reference: String, val customerName: String, var status: String,
    val orderType: String, val driverUserId: String?, val lines: List<Line>, val placedAt: ZonedDateTime,
    val code: String? = null, // the collection code (COLLECTION) or the driver code (DELIVERY)
) {
    val totalCents get() = lines.sumOf { it.quantity * it.priceCents }
}

private class Weekly(val id: String, val day: Int, val opens: LocalTime, val closes: LocalTime, val version: Int = 1)

private class Exc(
    val id: String, val date: LocalDate, val closed: Boolean, val opens: LocalTime?, val closes: LocalTime?,
    val reason: String?, val version: Int = 1,
)

private class Entry(
    val id: String, val kind: String, val amountCents: Int, val note: String?, val createdAt: ZonedDateTime,
    val orderId: String? = null,
)

private class Import(val id: String, val createdAt: ZonedDateTime, val note: String?, val dishes: List<JsonObject>) {
    var status = "PENDING"
    var decidedAt: ZonedDateTime? = null
    var added: Int? = null
    var skipped: Int? = null
}

private class Step(val code: String, val label: String, val status: String, val rejectionReason: String?, val forListing: Boolean)

private class Rest(val id: String, val name: String, val prepMinutes: Int) {
    val members = linkedMapOf<String, String>() // userId -> role
    val menu = mutableListOf<Dish>()
    val weekly = mutableListOf<Weekly>()
    val exceptions = mutableListOf<Exc>()
    val ledger = mutableListOf<Entry>()
    val imports = mutableListOf<Import>()
    val steps = mutableListOf<Step>()
    var approvedAt: ZonedDateTime? = null
    var pausedUntil: ZonedDateTime? = null
    var pauseReason: String? = null
}

private fun now(): ZonedDateTime = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS)

private fun ts(t: ZonedDateTime?): String? =
    t?.withZoneSameInstant(ZONE)?.truncatedTo(ChronoUnit.SECONDS)?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.dbl(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull

private fun time(s: String?): LocalTime? = s?.trim()?.takeIf { it.isNotEmpty() }?.let {
    runCatching { LocalTime.parse(it.take(5)) }.getOrNull() ?: fail(400, "Times are written like 09:00.")
}

private fun sameName(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

/** Raises a price by pct percent, rounded to 10 cents; 0 leaves it as it is. */
private fun markup(c: Int, pct: Double): Int = if (pct == 0.0) c else (Math.round(c * (1 + pct / 100) / 10.0) * 10).toInt()

/** Marks up every priceCents inside a JSON tree: a dish's price and its choices' prices. */
private fun reprice(e: JsonElement, pct: Double): JsonElement = when (e) {
    is JsonObject -> JsonObject(e.mapValues { (k, v) ->
        if (k == "priceCents") JsonPrimitive(markup((v as? JsonPrimitive)?.intOrNull ?: 0, pct)) else reprice(v, pct)
    })
    is JsonArray -> JsonArray(e.map { reprice(it, pct) })
    else -> e
}

private fun group(name: String, vararg choices: Pair<String, Int>) = buildJsonObject {
    put("name", name)
    put("choices", JsonArray(choices.map { (n, p) -> buildJsonObject { put("name", n); put("priceCents", p) } }))
}

private fun importDish(category: String, name: String, description: String?, price: Int, vararg groups: JsonObject) =
    buildJsonObject {
        put("category", category); put("name", name); put("description", description)
        put("priceCents", price); put("available", true); put("groups", JsonArray(groups.toList()))
    }

class BackendStub {
    private var server: HttpServer? = null
    private var nextId = 100
    private val users = linkedMapOf<String, User>()
    private val rests = linkedMapOf<String, Rest>()
    private val orders = linkedMapOf<String, Order>()
    private val tokens = mutableMapOf<String, String>() // token -> userId

    /** Routes, such as "POST /api/hours/r1/weekly", whose success is answered with no body. */
    var emptyAnswers = setOf<String>()

    val port: Int get() = server?.address?.port ?: error("The stand-in backend is not started.")
    val url: String get() = "http://127.0.0.1:$port"

    init {
        seed()
    }

    fun start(port: Int = 0): BackendStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun newId(prefix: String) = prefix + nextId++

    // --- Seed ---

    private fun seed() {
        val now = now()
        val dayStart = now.toLocalDate().atStartOfDay(ZONE)
        fun todayish(t: ZonedDateTime) = if (t.isBefore(dayStart)) dayStart else t
        listOf(
            User("u1", "Nomsa Dlamini", "owner@orderapp.test"),
            User("u2", "Marco Rossi", "manager@orderapp.test"),
            User("u3", "Lerato Mokoena", "empty@orderapp.test"),
            User("u4", "Sam Newman", "new@orderapp.test"),
            User("u5", "Sipho Ndlovu", "driver@orderapp.test"),
        ).forEach { users[it.id] = it }

        val r1 = Rest("r1", "Harbour Grill", 20).also { rests[it.id] = it }
        r1.members["u1"] = "OWNER"
        r1.members["u2"] = "MANAGER"
        r1.approvedAt = now.minusDays(120)
        r1.steps += steps("APPROVED", "APPROVED", "APPROVED", "APPROVED")
        r1.menu += listOf(
            Dish("d1", "Calamari strips", 8900, true, "Starters", photo = true),
            Dish("d2", "Garlic bread", 4500, true, "Starters"),
            Dish("d3", "Grilled hake", 14500, true, "Mains", photo = true),
            Dish("d4", "Beef burger", 12900, true, "Mains", photo = true),
            Dish("d5", "Seafood platter", 32000, false, "Mains"),
            Dish("d6", "Malva pudding", 5500, true, "Desserts"),
        )
        for (day in listOf(1, 2, 3, 4, 6)) r1.weekly += Weekly("w$day", day, LocalTime.of(11, 0), LocalTime.of(22, 0))
        r1.weekly += Weekly("w5", 5, LocalTime.of(11, 0), LocalTime.of(15, 0))
        r1.weekly += Weekly("w7", 5, LocalTime.of(18, 0), LocalTime.of(2, 0))
        val christmas = LocalDate.of(now.year, 12, 25).let { if (it.isBefore(now.toLocalDate())) it.plusYears(1) else it }
        r1.exceptions += Exc("x1", christmas, true, null, null, "Christmas Day")
        r1.imports += Import(
            "i1", now.minusHours(2), "Read from the menu photo you sent",
            listOf(
                importDish("Mains", "Beef burger", "200 g patty, cheddar, pickles", 13500, group("Size", "Single" to 0, "Double" to 4500)),
                importDish("Mains", "Lamb curry", "Slow-cooked, with sambals", 15900, group("Rice", "White rice" to 0, "Yellow rice" to 1000)),
                importDish("Drinks", "Rock shandy", null, 3900, group("Ice", "With ice" to 0, "No ice" to 0)),
                importDish("Drinks", "Iced tea", "Peach", 3200),
            ),
        )

        fun lines(i: Int) = listOf(0, 2, 3).take(1 + i % 3).mapIndexed { k, j ->
            val d = r1.menu[(i + j + k) % r1.menu.size]
            Line(d.name, 1 + (i + k) % 2, d.priceCents)
        }
        val customers = listOf("Thandi M.", "Pieter V.", "Ayesha K.", "John S.", "Zanele N.", "Ruan B.")
        val active = listOf(
            Triple("PLACED", "COLLECTION", "1111"), Triple("PLACED", "DELIVERY", "2222"), Triple("ACCEPTED", "COLLECTION", "3333"),
            Triple("READY", "COLLECTION", "4321"), Triple("READY", "DELIVERY", "8765"), Triple("READY", "DELIVERY", "6666"),
        )
        active.forEachIndexed { i, (status, type, code) ->
            val driver = if (i == 4) "u5" else null
            orders["o${i + 1}"] = Order(
                "o${i + 1}", "r1", "HG-${1031 + i}", customers[i], status, type, driver, lines(i),
                now.minusMinutes(3L + 10L * i), code,
            )
        }
        val finished = listOf("COLLECTED", "DELIVERED", "COLLECTED", "DELIVERED", "REJECTED", "CANCELLED")
        for (i in 0 until 24) {
            val status = finished[i % finished.size]
            val type = if (status == "DELIVERED" || i % 2 == 1) "DELIVERY" else "COLLECTION"
            val o = Order("f${i + 1}", "r1", "HG-${1030 - i}", customers[i % customers.size], status, type,
                if (type == "DELIVERY") "u5" else null, lines(i), now.minusMinutes(70L + i * 420L))
            orders[o.id] = o
            if (status == "COLLECTED" || status == "DELIVERED") {
                r1.ledger += earning(o, if (i == 0) todayish(now.minusMinutes(40)) else o.placedAt.plusMinutes(30))
            }
        }
        r1.ledger += Entry("l1", "TIP", 2000, "Tip from Thandi M.", todayish(now.minusMinutes(20)), "f1")
        r1.ledger += Entry("l2", "CASH_COLLECTED", -12900, "Cash paid at the counter", now.minusDays(2))
        r1.ledger += Entry("l3", "ADJUSTMENT", 1500, "Packaging refund", now.minusDays(4))
        r1.ledger += Entry("l4", "PAYOUT", -150000, "Paid to your bank account", now.minusDays(6))

        val r2 = Rest("r2", "Hilltop Deli", 15).also { rests[it.id] = it }
        r2.members["u1"] = "OWNER"
        r2.steps += steps("IN_REVIEW", "REJECTED", "IN_REVIEW", "NOT_STARTED")
        r2.menu += listOf(
            Dish("d7", "Beef burger", 11900, true, "Sandwiches", photo = true),
            Dish("d8", "Chicken mayo roll", 7500, true, "Sandwiches", photo = true),
            Dish("d9", "Greek salad", 8500, true, "Salads"),
        )
        for (day in 1..5) r2.weekly += Weekly("w${7 + day}", day, LocalTime.of(8, 0), LocalTime.of(15, 0))
    }

    private fun steps(vararg status: String) = listOf(
        "ID_DOCUMENT" to "Owner's ID document", "BUSINESS_REGISTRATION" to "Business registration",
        "FOOD_SAFETY" to "Certificate of acceptability", "BANK_DETAILS" to "Bank account proof",
    ).mapIndexed { i, (code, label) ->
        val reason = "The scan is too blurry to read - send a sharper one.".takeIf { status[i] == "REJECTED" }
        Step(code, label, status[i], reason, forListing = i < 3)
    }

    private fun earning(o: Order, at: ZonedDateTime): Entry {
        val fee = Math.round(o.totalCents * 0.15).toInt()
        return Entry(newId("l"), "ORDER_EARNING", o.totalCents - fee, o.reference, at, o.id)
    }

    // --- HTTP ---

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out: JsonElement = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            code = f.code
            buildJsonObject { put("message", f.message) }
        } catch (e: Exception) {
            code = 500
            buildJsonObject { put("message", "Something went wrong on our side: ${e.message}") }
        }
        val empty = code == 200 && "${ex.requestMethod} ${ex.requestURI.path}" in emptyAnswers
        val bytes = if (empty) ByteArray(0) else out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (empty) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val method = ex.requestMethod.uppercase()
        val segs = ex.requestURI.path.trim('/').split('/')
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JsonObject(emptyMap()) else {
            val e = runCatching { Json.parseToJsonElement(text) }.getOrNull() ?: fail(400, "The request could not be read.")
            e as? JsonObject ?: JsonObject(emptyMap())
        }
        if (segs.firstOrNull() != "api") fail(404, "There is nothing here.")
        val s = segs.drop(1)
        fun on(m: String, pattern: String): List<String>? {
            val parts = pattern.split('/')
            if (m != method || parts.size != s.size) return null
            val caps = mutableListOf<String>()
            for ((p, v) in parts.zip(s)) if (p == "*") caps += v else if (p != v) return null
            return caps
        }

        on("POST", "auth/sign-in")?.let { return signIn(b) }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val me = tokens[token]?.let { users[it] } ?: fail(401, "Please sign in again.")
        on("POST", "auth/sign-out")?.let { tokens.remove(token); return JsonObject(emptyMap()) }

        on("GET", "restaurants")?.let {
            return JsonArray(rests.values.filter { me.id in it.members }.map { restaurantJson(it, it.members.getValue(me.id)) })
        }
        on("GET", "orders/restaurant/*")?.let { (rid) -> return listOrders(staff(me, rid), q) }
        on("POST", "orders/*/*")?.let { (oid, act) -> return orderJson(act(me, oid, act, b)) }
        on("GET", "menu/*/items")?.let { (rid) ->
            val r = staff(me, rid)
            val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 200
            val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            return page(r.menu.drop(offset).take(limit).map { dishJson(it) }, r.menu.size)
        }
        on("PUT", "menu/*/items/*")?.let { (rid, did) -> return dishJson(editDish(editor(me, rid), did, b)) }
        on("GET", "menu/*/imports")?.let { (rid) ->
            val r = staff(me, rid)
            return JsonArray(r.imports.sortedByDescending { it.createdAt }.map { summaryJson(it) })
        }
        on("GET", "menu/*/imports/*")?.let { (rid, iid) -> val r = staff(me, rid); return importJson(r, findImport(r, iid)) }
        on("POST", "menu/*/imports/*/*")?.let { (rid, iid, act) ->
            val r = editor(me, rid)
            val imp = findImport(r, iid)
            if (imp.status != "PENDING") fail(409, "This menu was already decided.")
            when (act) {
                "approve" -> approve(r, imp, b)
                "reject" -> imp.status = "REJECTED"
                else -> fail(404, "There is nothing here.")
            }
            imp.decidedAt = now()
            return importJson(r, imp)
        }
        on("GET", "menu/*/copy-from/*")?.let { (rid, src) -> return copy(editor(me, rid), editor(me, src), false) }
        on("POST", "menu/*/copy-from/*")?.let { (rid, src) -> return copy(editor(me, rid), editor(me, src), true) }
        on("GET", "restaurants/*/users")?.let { (rid) -> return staffJson(owner(me, rid)) }
        on("POST", "restaurants/*/users")?.let { (rid) -> return staffJson(addMember(owner(me, rid), b)) }
        (on("PUT", "restaurants/*/users/*") ?: on("DELETE", "restaurants/*/users/*"))?.let { (rid, uid) ->
            val r = owner(me, rid)
            if (uid !in r.members) fail(404, "That person is not part of this restaurant.")
            val role = if (method == "PUT") role(b.str("role")) else null // null: remove them
            if (role != "OWNER" && r.members[uid] == "OWNER" && r.members.values.count { it == "OWNER" } == 1) {
                fail(409, "A restaurant needs at least one owner - make someone else an owner first.")
            }
            if (role == null) r.members.remove(uid) else r.members[uid] = role
            return staffJson(r)
        }
        on("GET", "restaurants/*/earnings")?.let { (rid) -> return statement(owner(me, rid)) }
        on("GET", "hours/*")?.let { (rid) -> return hoursJson(staff(me, rid)) }
        on("POST", "hours/*/weekly")?.let { (rid) -> return weeklyJson(addWeekly(editor(me, rid), b)) }
        on("POST", "hours/*/exceptions")?.let { (rid) -> return excJson(addException(editor(me, rid), b)) }
        on("DELETE", "hours/*/*/*")?.let { (rid, kind, hid) ->
            val r = editor(me, rid)
            val version = when (kind) {
                "weekly" -> r.weekly.find { it.id == hid }?.version
                "exceptions" -> r.exceptions.find { it.id == hid }?.version
                else -> fail(404, "There is nothing here.")
            } ?: fail(404, "That was already removed - reload to see the hours as they are.")
            if (q["version"]?.let { it.toIntOrNull() != version } == true) fail(409, STALE)
            r.weekly.removeIf { it.id == hid }
            r.exceptions.removeIf { it.id == hid }
            return hoursJson(r)
        }
        on("GET", "kitchen/*")?.let { (rid) -> return kitchenJson(staff(me, rid)) }
        on("POST", "kitchen/*/*")?.let { (rid, act) ->
            val r = staff(me, rid)
            val minutes = when (act) {
                "resume" -> 0
                "pause" -> (b.int("minutes") ?: fail(400, "Say for how many minutes to pause orders."))
                    .also { if (it !in 1..1440) fail(400, "A pause lasts from 1 minute to 24 hours.") }
                else -> fail(404, "There is nothing here.")
            }
            r.pausedUntil = if (minutes == 0) null else now().plusMinutes(minutes.toLong())
            r.pauseReason = if (minutes == 0) null else b.str("reason")?.trim()?.ifEmpty { null }
            return kitchenJson(r)
        }
        on("GET", "restaurant-documents/*")?.let { (rid) -> return approvalJson(staff(me, rid)) }
        fail(404, "There is nothing here.")
    }

    // --- Sign-in and permissions ---

    private fun signIn(b: JsonObject): JsonElement {
        val email = b.str("email")?.trim().orEmpty()
        val user = users.values.find { it.email.equals(email, ignoreCase = true) }
        if (user == null || user.password != b.str("password")) fail(401, "Wrong email or password.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return buildJsonObject { put("token", token); put("user", userJson(user)) }
    }

    private fun staff(me: User, rid: String): Rest {
        val r = rests[rid] ?: fail(404, "There is no such restaurant.")
        if (me.id !in r.members) fail(403, "You are not part of this restaurant.")
        return r
    }

    private fun editor(me: User, rid: String): Rest = staff(me, rid).also {
        if (it.members[me.id] !in setOf("OWNER", "MANAGER")) fail(403, "Only an owner or a manager can change this.")
    }

    private fun owner(me: User, rid: String): Rest = staff(me, rid).also {
        if (it.members[me.id] != "OWNER") fail(403, "Only an owner of the restaurant can do this.")
    }

    // --- Orders ---

    private fun listOrders(r: Rest, q: Map<String, String>): JsonElement {
        val mine = orders.values.filter { it.rid == r.id }
        return when (q["part"] ?: "active") {
            "active" -> JsonArray(mine.filter { it.status in setOf("PLACED", "ACCEPTED", "READY", "PICKED_UP") }
                .sortedBy { it.placedAt }.map { orderJson(it) })
            "finished" -> {
                val done = mine.filter { it.status in setOf("COLLECTED", "DELIVERED", "REJECTED", "CANCELLED") }
                    .sortedByDescending { it.placedAt }
                val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
                val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                page(done.drop(offset).take(limit).map { orderJson(it) }, done.size)
            }
            else -> fail(400, "Ask for the active or the finished orders.")
        }
    }

    private fun act(me: User, oid: String, act: String, b: JsonObject): Order {
        val o = orders[oid] ?: fail(404, "There is no such order.")
        val r = staff(me, o.rid)
        val collection = o.orderType == "COLLECTION"
        val (ok, problem, next) = when (act) {
            "accept" -> Triple(o.status == "PLACED", "This order is no longer new.", "ACCEPTED")
            "reject" -> Triple(o.status == "PLACED", "This order is no longer new.", "REJECTED")
            "ready" -> Triple(o.status == "ACCEPTED", "Only an order in the kitchen can be marked ready.", "READY")
            "collected" -> Triple(o.status == "READY" && collection, "This order is not waiting to be collected.", "COLLECTED")
            "handover" -> Triple(o.status == "READY" && !collection, "This order is not waiting for a driver.", "PICKED_UP")
            else -> fail(404, "Orders cannot be \"$act\".")
        }
        if (!ok) fail(409, problem)
        if (act == "collected" || act == "handover") {
            if (o.driverUserId == null && !collection) fail(409, "No driver has taken this order yet.")
            val given = b.str("code")?.trim()
            if (given.isNullOrEmpty()) fail(400, "Ask the ${if (collection) "customer" else "driver"} for the 4-digit code in their app.")
            if (given != o.code) fail(400, "That code is not right.")
        }
        o.status = next
        if (next == "COLLECTED") r.ledger += earning(o, now()) // a finished order earns the restaurant its share
        return o
    }

    // --- Menu, imports, copy ---

    private fun editDish(r: Rest, did: String, b: JsonObject): Dish {
        val d = r.menu.find { it.id == did } ?: fail(404, "That dish is not on this menu.")
        d.available = b.bool("available") ?: fail(400, "Say whether the dish can be ordered.")
        return d
    }

    private fun findImport(r: Rest, iid: String) = r.imports.find { it.id == iid } ?: fail(404, "There is no such menu waiting.")

    private fun onMenu(r: Rest, name: String) = r.menu.any { sameName(it.name, name) }

    private fun approve(r: Rest, imp: Import, b: JsonObject) {
        val pct = b.dbl("markupPercent") ?: fail(400, "Say what markup to add, 0 for none.")
        if (pct !in 0.0..100.0) fail(400, "The markup must be between 0 and 100 percent.")
        var added = 0
        var skipped = 0
        for (d in imp.dishes) {
            val name = d.str("name").orEmpty()
            if (onMenu(r, name)) { skipped++; continue }
            val m = reprice(d, pct) as JsonObject
            r.menu += Dish(newId("d"), name, m.int("priceCents") ?: 0, m.bool("available") ?: true, m.str("category"),
                groups = m["groups"] as? JsonArray ?: JsonArray(emptyList()))
            added++
        }
        imp.status = "APPROVED"
        imp.added = added
        imp.skipped = skipped
    }

    private fun copy(target: Rest, source: Rest, doIt: Boolean): JsonElement {
        if (target.id == source.id) fail(400, "Pick another restaurant to copy from.")
        val toAdd = source.menu.filter { !onMenu(target, it.name) }
        val newCats = toAdd.mapNotNull { it.category }.distinct().filter { c -> target.menu.none { it.category == c } }
        val result = buildJsonObject {
            put("sourceName", source.name)
            put("itemsAdded", toAdd.size)
            put("categoriesAdded", newCats.size)
            put("itemsSkipped", source.menu.size - toAdd.size)
            put("photosCopied", toAdd.count { it.photo })
        }
        if (doIt) toAdd.forEach { target.menu += Dish(newId("d"), it.name, it.priceCents, it.available, it.category, it.photo, it.groups) }
        return result
    }

    // --- People ---

    private fun role(s: String?): String = s?.uppercase()?.takeIf { it in setOf("OWNER", "MANAGER") } ?: fail(400, "Pick Owner or Manager.")

    private fun addMember(r: Rest, b: JsonObject): Rest {
        val email = b.str("email")?.trim().orEmpty()
        if (email.isEmpty()) fail(400, "Enter the email address they sign in with.")
        val role = role(b.str("role"))
        val u = users.values.find { it.email.equals(email, ignoreCase = true) } ?: fail(404, "No OrderApp account uses that email.")
        if (u.id in r.members) fail(409, "${u.fullName} is already part of this restaurant.")
        r.members[u.id] = role
        return r
    }

    // --- Hours ---

    private fun addWeekly(r: Rest, b: JsonObject): Weekly {
        val day = b.int("dayOfWeek") ?: fail(400, "Pick a day.")
        if (day !in 1..7) fail(400, "Pick a day from Monday to Sunday.")
        val opens = time(b.str("opensAt")) ?: fail(400, "Say when you open.")
        val closes = time(b.str("closesAt")) ?: fail(400, "Say when you close.")
        if (opens == closes) fail(400, "Opening and closing times must differ.")
        if (r.weekly.any { it.day == day && it.opens == opens && it.closes == closes }) fail(409, "Those times are already there.")
        return Weekly(newId("w"), day, opens, closes).also { r.weekly += it }
    }

    private fun addException(r: Rest, b: JsonObject): Exc {
        val raw = b.str("exceptionDate") ?: fail(400, "Pick a date.")
        val date = runCatching { LocalDate.parse(raw.trim()) }.getOrNull() ?: fail(400, "Dates are written like 2026-12-25.")
        if (date.isBefore(now().toLocalDate())) fail(400, "That date has already passed.")
        val closed = b.bool("closed") ?: false
        val opens = if (closed) null else time(b.str("opensAt")) ?: fail(400, "Say when you open that day.")
        val closes = if (closed) null else time(b.str("closesAt")) ?: fail(400, "Say when you close that day.")
        if (!closed && opens == closes) fail(400, "Opening and closing times must differ.")
        // One rule per date: the new one replaces the old under its id, one version on.
        val old = r.exceptions.find { it.date == date }?.also { r.exceptions -= it }
        val reason = b.str("reason")?.trim()?.ifEmpty { null }
        return Exc(old?.id ?: newId("x"), date, closed, opens, closes, reason, (old?.version ?: 0) + 1).also { r.exceptions += it }
    }

    /** The open windows that start on day d: its exception if it has one, else its weekly times. */
    private fun windows(r: Rest, d: LocalDate): List<Pair<LocalTime, LocalTime>> {
        val x = r.exceptions.find { it.date == d }
        if (x != null) return if (x.closed || x.opens == null || x.closes == null) emptyList() else listOf(x.opens to x.closes)
        return r.weekly.filter { it.day == d.dayOfWeek.value }.sortedBy { it.opens }.map { it.opens to it.closes }
    }

    private fun stateJson(r: Rest): JsonObject {
        val now = now()
        val today = now.toLocalDate()
        val spans = (-1L..14L).flatMap { i ->
            val d = today.plusDays(i)
            windows(r, d).map { (o, c) -> d.atTime(o).atZone(ZONE) to (if (c <= o) d.plusDays(1) else d).atTime(c).atZone(ZONE) }
        }
        val current = spans.filter { !now.isBefore(it.first) && now.isBefore(it.second) }.maxByOrNull { it.second }
        val next = if (current != null) null else spans.filter { it.first.isAfter(now) }.minByOrNull { it.first }?.first
        return buildJsonObject {
            put("open", current != null)
            put("openUntil", ts(current?.second))
            put("opensNextAt", ts(next))
            put("reason", if (current == null) r.exceptions.find { it.date == today }?.reason else null)
            put("localDate", today.toString())
            put("today", JsonArray(windows(r, today).map { (o, c) ->
                buildJsonObject { put("opensAt", o.format(HHMM)); put("closesAt", c.format(HHMM)); put("crossesMidnight", c < o) }
            }))
        }
    }

    private fun hoursJson(r: Rest) = buildJsonObject {
        put("weekly", JsonArray(r.weekly.sortedWith(compareBy({ it.day }, { it.opens })).map { weeklyJson(it) }))
        put("exceptions", JsonArray(r.exceptions.sortedBy { it.date }.map { excJson(it) }))
        put("state", stateJson(r))
        put("timeZone", ZONE.id)
    }

    // --- Money ---

    private fun statement(r: Rest): JsonElement {
        val today = now().toLocalDate()
        val monday = today.with(DayOfWeek.MONDAY)
        val orderEntries = r.ledger.filter { it.kind == "ORDER_EARNING" }
        fun day(e: Entry) = e.createdAt.withZoneSameInstant(ZONE).toLocalDate()
        val todays = orderEntries.filter { day(it) == today }
        val weeks = orderEntries.filter { !day(it).isBefore(monday) && !day(it).isAfter(today) }
        return buildJsonObject {
            put("balanceCents", r.ledger.sumOf { it.amountCents })
            put("todayCents", todays.sumOf { it.amountCents })
            put("todayOrders", todays.size)
            put("weekCents", weeks.sumOf { it.amountCents })
            put("weekOrders", weeks.size)
            put("entries", JsonArray(r.ledger.sortedByDescending { it.createdAt }.map { e ->
                buildJsonObject {
                    put("id", e.id); put("kind", e.kind); put("amountCents", e.amountCents); put("note", e.note)
                    put("createdAt", ts(e.createdAt)); put("orderId", e.orderId); put("currencyCode", "ZAR")
                }
            }))
            put("currencyCode", "ZAR")
        }
    }

    // --- JSON ---

    private fun page(rows: List<JsonElement>, total: Int) = buildJsonObject { put("rows", JsonArray(rows)); put("total", total) }

    private fun userJson(u: User) = buildJsonObject { put("id", u.id); put("fullName", u.fullName); put("email", u.email) }

    private fun restaurantJson(r: Rest, role: String) = buildJsonObject {
        put("id", r.id); put("name", r.name); put("role", role); put("locale", "en-ZA"); put("currencyCode", "ZAR")
    }

    private fun orderJson(o: Order) = buildJsonObject {
        put("id", o.id); put("reference", o.reference); put("customerName", o.customerName); put("status", o.status)
        put("orderType", o.orderType); put("driverUserId", o.driverUserId)
        put("lines", JsonArray(o.lines.map {
            buildJsonObject { put("name", it.name); put("quantity", it.quantity); put("priceCents", it.priceCents) }
        }))
        put("totalCents", o.totalCents); put("currencyCode", "ZAR"); put("placedAt", ts(o.placedAt))
    }

    private fun dishJson(d: Dish) = buildJsonObject {
        put("id", d.id); put("name", d.name); put("priceCents", d.priceCents); put("available", d.available)
        put("categoryName", d.category)
    }

    private fun summaryJson(i: Import) = buildJsonObject {
        put("id", i.id); put("status", i.status); put("itemCount", i.dishes.size)
        put("categoryCount", i.dishes.map { it.str("category") }.distinct().size)
        put("createdAt", ts(i.createdAt)); put("decidedAt", ts(i.decidedAt)); put("note", i.note)
        put("itemsAdded", i.added); put("itemsSkipped", i.skipped)
    }

    private fun importJson(r: Rest, i: Import) = buildJsonObject {
        put("summary", summaryJson(i))
        put("currencyCode", "ZAR")
        put("dishes", JsonArray(i.dishes.mapIndexed { k, d ->
            JsonObject(d + mapOf("index" to JsonPrimitive(k), "exists" to JsonPrimitive(onMenu(r, d.str("name").orEmpty()))))
        }))
    }

    private fun staffJson(r: Rest) = buildJsonObject {
        put("members", JsonArray(r.members.map { (uid, role) ->
            val u = users.getValue(uid)
            buildJsonObject {
                put("userId", u.id); put("fullName", u.fullName); put("email", u.email)
                put("roles", JsonArray(listOf(JsonPrimitive(role))))
            }
        }))
        put("roles", JsonArray(listOf(JsonPrimitive("OWNER"), JsonPrimitive("MANAGER"))))
    }

    private fun weeklyJson(w: Weekly) = buildJsonObject {
        put("id", w.id); put("dayOfWeek", w.day); put("opensAt", w.opens.format(HHMM)); put("closesAt", w.closes.format(HHMM))
        put("version", w.version)
    }

    private fun excJson(x: Exc) = buildJsonObject {
        put("id", x.id); put("exceptionDate", x.date.toString()); put("closed", x.closed)
        put("opensAt", x.opens?.format(HHMM)); put("closesAt", x.closes?.format(HHMM)); put("reason", x.reason)
        put("version", x.version)
    }

    private fun kitchenJson(r: Rest): JsonElement {
        if (r.pausedUntil?.isAfter(now()) != true) {
            r.pausedUntil = null
            r.pauseReason = null
        }
        return buildJsonObject {
            put("defaultPrepMinutes", r.prepMinutes)
            put("paused", r.pausedUntil != null)
            put("pausedUntil", ts(r.pausedUntil))
            put("pauseReason", r.pauseReason)
        }
    }

    private fun approvalJson(r: Rest): JsonElement {
        val listing = r.steps.filter { it.forListing }
        val remaining = listing.count { it.status != "APPROVED" }
        val bankDone = r.steps.filter { !it.forListing }.all { it.status == "APPROVED" }
        return buildJsonObject {
            put("listed", remaining == 0)
            put("approvedAt", if (remaining == 0) ts(r.approvedAt) else null)
            put("remaining", remaining)
            put("steps", JsonArray(r.steps.map { s ->
                buildJsonObject {
                    put("code", s.code); put("label", s.label); put("status", s.status)
                    put("rejectionReason", s.rejectionReason); put("forListing", s.forListing); put("upload", true)
                }
            }))
            put("payoutBlocked", if (bankDone) null else "Payouts start once OrderApp has checked your bank details.")
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("stub.port")?.toIntOrNull() ?: 8080
    val stub = BackendStub().start(port)
    println("OrderApp stand-in backend on ${stub.url} - sign in as owner@orderapp.test / secret")
    Thread.currentThread().join()
}
