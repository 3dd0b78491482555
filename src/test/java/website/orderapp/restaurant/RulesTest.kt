/*
 * Checks the rules under the everyday tasks where a slip would not show in JobsTest: reading typed
 * times, the markup arithmetic, version checks when removing hours, and how server and connection
 * errors reach the screen.
 */
package website.orderapp.restaurant

import kotlinx.coroutines.runBlocking
import org.junit.Test
import stubs.BackendStub
import website.orderapp.core.AccountType
import website.orderapp.core.Api
import website.orderapp.core.ui.money

/** The rules the jobs rest on, where a fault would hide. */
class RulesTest : AppTest() {
    private fun rand(cents: Int) = money(cents, "ZAR", "en-ZA")

    @Test
    fun typedTimesAndTheNextDay() {
        account("Opening hours")
        // The seeded Friday evening, 18:00 to 02:00, crosses midnight.
        see("18:00 - 02:00 (next day)")
        tap("Add opening times")
        click(chips("Sun")[0])
        // "2430" has hour 24 and "ab" is not a number, so both are refused.
        for (bad in listOf("2430", "ab")) {
            type("Opens (e.g. 09:00)", bad)
            tap("Save")
            see("Opens is not a time.")
        }
        // Read as 09:30.
        type("Opens (e.g. 09:00)", "930")
        type("Closes (e.g. 21:00; 02:00 is the next day)", "24:30")
        tap("Save")
        see("Closes is not a time.")
        // 24:00 is accepted and shown as 00:00 the next day.
        type("Closes (e.g. 21:00; 02:00 is the next day)", "24:00")
        tap("Save")
        see("09:30 - 00:00 (next day)")
    }

    @Test
    fun markupRoundsToTenCentsWithinZeroToHundred() {
        open()
        tap("Menu")
        tap("Check this menu")
        see("Prices as printed in the file.")
        // Rock shandy: 3900 × 1.15 = 4485, rounded to ten cents gives 4490. Yellow rice: 1000 ×
        // 1.15 = 1150.
        type("Add a percentage to every price (optional, 0-100)", "15")
        see(rand(4490))
        see("Yellow rice +" + rand(1150), substring = true)
        see("Prices above include 15.0%", substring = true)
        // The test expects 150 to count as 100%, which doubles 3900 to 7800.
        type("Add a percentage to every price (optional, 0-100)", "150")
        see(rand(7800))
        see("Prices above include 100.0%", substring = true)
        type("Add a percentage to every price (optional, 0-100)", "")
        see(rand(3900))
    }

    @Test
    fun staleVersionIsRefusedOnRemoval() {
        account("Opening hours")
        val christmas = nextChristmas()
        see(christmas)
        // A second session posts the same date again. The server replaces that date's rule under
        // the same id with its version raised by one, so the version on screen is now out of date.
        runBlocking {
            val other = Api(backend.stub.url)
            other.signIn("manager@orderapp.test", "secret", AccountType.RESTAURANT)
            other.call("POST", "/api/hours/r1/exceptions", """{"exceptionDate":"$christmas","closed":true,"reason":"Moved"}""")
        }
        click(last(all("Remove")))
        confirm("Remove")
        see("Someone changed this in the meantime - reload and try again.")
        see(christmas)
    }

    @Test
    fun serverMessageAndNoConnectionReachTheScreen() {
        open()
        // A new BackendStub starts with no tokens, so after reconnecting, the app's old token gets
        // a 401.
        val port = backend.stub.port
        backend.stub.stop()
        tap("Menu")
        see("No connection to OrderApp.")
        backend.stub = BackendStub().start(port)
        tap("Try again")
        see("Please sign in again.")
    }
}
