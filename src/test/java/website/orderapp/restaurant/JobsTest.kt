/*
 * Drives the restaurant app screen by screen through each everyday task, from signing in to staff
 * and earnings, with the see, tap, type, confirm and gone helpers. Most steps read a count in a
 * section heading before and after an action. Those counts and the names, codes and prices come
 * from the data seeded in BackendStub, the server behind backend.stub: Harbour Grill has six
 * active and twenty-four finished orders, and Hilltop Deli is still waiting for approval.
 */
package website.orderapp.restaurant

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import website.orderapp.core.ui.money

/** One test a job, through the screens as a person uses them. */
class JobsTest : AppTest() {
    /**
     * Formats cents with ZAR and the en-ZA locale through the app's own money helper, so the
     * expected prices match the screen text character for character.
     */
    private fun rand(cents: Int) = money(cents, "ZAR", "en-ZA")

    @Test
    fun signIn() {
        see("OrderApp Restaurant")
        // The server answers 401 with this exact message when the password does not match the
        // account.
        signIn(password = "wrong")
        see("Wrong email or password.")
        signIn(password = "secret")
        see("Choose a restaurant")
    }

    @Test
    fun restaurants() {
        // This account belongs to no restaurant in the seed, so the list comes back empty.
        signIn("empty@orderapp.test")
        see("You have no restaurants yet.")
        tap("Sign out")
        signIn()
        see("Choose a restaurant")
        tap("Harbour Grill")
        // The heading ends in a count such as "(2)", so only the start of it is matched.
        see("New - accept or decline", substring = true)
        tap("Account")
        see("Switch restaurant")
        tap("Hilltop Deli")
        // Hilltop Deli is not listed yet because its approval steps are still open. Choosing it
        // also has to leave the account page, which the next line checks.
        see("Customers cannot find Hilltop Deli yet")
        gone("Switch restaurant")
    }

    @Test
    fun kitchenOrders() {
        open()
        // Only o4 waits for collection; the other READY orders, o5 and o6, are deliveries.
        see("Waiting for the customer to collect (1)")
        tap("Handed over")
        // A wrong code must keep the order where it is; 4321 is o4's collection code.
        type("Code", "0000")
        confirm("Handed over")
        see("That code is not right.")
        tap("Handed over")
        type("Code", "4321")
        confirm("Handed over")
        gone("Waiting for the customer to collect", substring = true)

        // o3 is the only ACCEPTED order, and o1 and o2 are the only PLACED ones.
        see("In the kitchen (1)")
        see("New - accept or decline (2)")
        click(all("Accept").onFirst())
        see("In the kitchen (2)")
        tap("Decline")
        see("The customer is told the restaurant could not take it.", substring = true)
        confirm("Decline")
        gone("New - accept or decline", substring = true)
        see("In the kitchen (2)")
        click(all("Ready for collection").onFirst())
        see("In the kitchen (1)")
        see("Waiting for the customer to collect (1)")

        // The 24 seeded finished orders, plus o4, now collected, and the order just declined.
        see("Finished (26)")
        // The server sends 20 finished orders per page by default. HG-1007 is f24, the oldest one
        // (1030 - 23), so it appears only after the second page loads.
        tap("Show more")
        gone("Show more")
        see("HG-1007", substring = true)
    }

    @Test
    fun approvalBar() {
        open("Hilltop Deli")
        see("• Owner's ID document - being checked")
        see("not accepted: The scan is too blurry to read - send a sharper one.", substring = true)
        tap("Send documents on the website")
        // The link is built from the server's address and the restaurant id r2.
        assertEquals(backend.stub.url + "/#/restaurants/r2/documents", lastOpenedLink())
    }

    @Test
    fun kitchenPause() {
        open()
        see("Taking orders")
        // The pause call now succeeds with an empty body, so the screen has to show the pause
        // without reading it from the answer.
        backend.stub.emptyAnswers = setOf("POST /api/kitchen/r1/pause")
        tap("30 min")
        see("Paused - customers cannot order")
        see("Busy kitchen - back at", substring = true)
        tap("Take orders again")
        see("Taking orders")
    }

    @Test
    fun menu() {
        open()
        tap("Menu")
        see("Starters (2)")
        // The first switch is Calamari strips, which is on the menu. Turning it off marks its R89
        // price as off the menu.
        click(see(isToggleable()).assertIsOn())
        see(rand(8900) + " · off the menu")
        see("Mains (3)")
        see("Grilled hake")
        see(rand(14500))
        // The Seafood platter is seeded as unavailable.
        see(rand(32000) + " · off the menu")
        // Leaving the menu and loading it again shows the switch was stored on the server, not
        // only drawn on the screen.
        tap("Orders")
        tap("Menu")
        see(rand(8900) + " · off the menu")
    }

    @Test
    fun copyMenu() {
        open()
        tap("Menu")
        tap("Copy from another restaurant")
        tap("Hilltop Deli")
        // Hilltop Deli's Beef burger is already on this menu, so only the Chicken mayo roll (which
        // has a photo) and the Greek salad are added. Both of their categories are new here.
        see("Dishes to add: 2 · 1 with a photo")
        see("Categories to add: 2")
        see("Already here, left as they are: 1")
        tap("Copy the menu")
        see("Sandwiches (1)")
        see("Chicken mayo roll")
    }

    @Test
    fun importApproved() {
        open()
        tap("Menu")
        tap("Check this menu")
        see("Lamb curry")
        see(rand(15900))
        // 15900 × 1.10 = 17490 cents, already a whole ten cents.
        type("Add a percentage to every price (optional, 0-100)", "10")
        see(rand(17490))
        tap("Approve and add to my menu")
        // The Rock shandy and the Iced tea. The imported Beef burger is skipped because a dish
        // with that name is already on the menu.
        see("Drinks (2)")
        see(rand(17490))
        gone("A menu is waiting for you")
    }

    @Test
    fun importRejected() {
        open()
        tap("Menu")
        tap("Check this menu")
        tap("Reject it")
        see("Reject this menu?")
        confirm("Reject")
        see("Starters (2)")
        gone("A menu is waiting for you")
    }

    @Test
    fun openingHours() {
        account("Opening hours")
        see("Every week")
        // The weekly POST answers with no body, so the new rows must still appear after saving.
        backend.stub.emptyAnswers = setOf("POST /api/hours/r1/weekly")
        tap("Add opening times")
        tap("Save")
        see("Pick at least one day.")
        click(chips("Sun")[0])
        click(chips("Tue")[0])
        // 99 is not a valid minute, so the time is refused.
        type("Opens (e.g. 09:00)", "9:99")
        tap("Save")
        see("Opens is not a time.")
        // Digits typed without a colon are accepted and shown as 07:00.
        type("Opens (e.g. 09:00)", "0700")
        type("Closes (e.g. 21:00; 02:00 is the next day)", "10:30")
        tap("Save")
        see("07:00 - 10:30")
        // One row for Sunday and one for Tuesday.
        assertEquals(2, all("07:00 - 10:30").fetchSemanticsNodes().size)

        tap("Add a date")
        // Saving the date form untouched adds tomorrow's date.
        tap("Save")
        val tomorrow = LocalDate.now().plusDays(1).toString()
        see(tomorrow)
        val christmas = nextChristmas()
        // Weekly rows have Remove buttons too. The last button belongs to the latest-dated
        // exception, next Christmas.
        click(last(all("Remove")))
        see("Remove $christmas?")
        confirm("Remove")
        gone(christmas)
    }

    @Test
    fun earnings() {
        account("Earnings")
        see("OrderApp owes you")
        see("Every entry", substring = true)
        for (label in listOf("Order", "Tip", "Cash you took", "Adjustment", "Paid to you")) see(label)
        // The seeded tip of 2000 cents and the payout of -150000 cents.
        see("+" + rand(2000))
        see(rand(-150000))
    }

    @Test
    fun people() {
        account("People")
        see("At this restaurant (2)")
        // No seeded account has this email, so the server answers 404 with this message.
        type("Email address", "nobody@orderapp.test")
        tap("Add")
        see("No OrderApp account uses that email.")
        // Sam Newman's account exists but is not yet a member of Harbour Grill.
        type("Email address", "new@orderapp.test")
        tap("Add")
        see("At this restaurant (3)")
        see("Sam Newman")
        // Members are listed in the order they were added, so the last Owner chip is on Sam
        // Newman's row.
        click(last(chips("Owner")))
        see("Sam Newman is now an owner")
        click(last(all("Remove from this restaurant")))
        see("Remove Sam Newman?")
        confirm("Remove")
        see("At this restaurant (2)")
        gone("Sam Newman")
    }

    @Test
    fun pushTapBringsOrdersBack() {
        account("Opening hours")
        see("Every week")
        // The same extra a notification tap carries. onNewIntent is protected, so it is called by
        // reflection on the UI thread.
        val tap = Intent(app.activity, MainActivity::class.java).putExtra("orderId", "o1")
        app.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Unit>(app.activity, "onNewIntent", ClassParameter.from(Intent::class.java, tap))
        }
        see("New - accept or decline", substring = true)
        gone("Every week")
    }

    @Test
    fun signOut() {
        account("Sign out")
        see("Sign in")
        see("Email")
    }
}
