package website.orderapp.restaurant

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Starts a fresh stand-in backend for each test and points the app's `orderapp.api` at it. */
class BackendRule : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        stub = BackendStub().start()
        System.setProperty("orderapp.api", stub.url)
    }

    override fun after() = stub.stop()
}

/** MainActivity against its own stand-in backend, with the steps a person takes. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun found(matcher: SemanticsMatcher) = app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls each lazy list through its rows until [matcher] is composed. */
    private fun scrollTo(matcher: SemanticsMatcher): Boolean {
        val lists = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))
        for (i in lists.fetchSemanticsNodes().indices) {
            var row = 0
            while (row < lists[i].fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount) {
                lists[i].performScrollToIndex(row++)
                if (found(matcher)) return true
            }
        }
        return false
    }

    /** Waits until a node matching [matcher] shows (scrolling a list to it), and returns the first. */
    fun see(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The app's clock moves on as a person waits, so snackbars time out and polls come round.
        // Lists are scrolled only after a second, so a request just sent from a row is not cut off.
        val start = System.currentTimeMillis()
        try {
            app.waitUntil(20_000) {
                found(matcher) || (System.currentTimeMillis() - start > 1_000 && scrollTo(matcher)) ||
                    app.mainClock.advanceTimeBy(100).let { false }
            }
        } catch (e: ComposeTimeoutException) {
            val shown = app.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }
            throw AssertionError("Not shown: ${matcher.description}; the screen shows $shown", e)
        }
        return app.onAllNodes(matcher).onFirst()
    }

    fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    /** Clicks [node] as an accessibility service does, wherever it lies on the small default screen. */
    fun click(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    fun all(text: String) = app.onAllNodesWithText(text)

    /** Waits until [text] is gone. */
    fun gone(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    fun tap(text: String, substring: Boolean = false) = click(see(hasText(text, substring)))

    /** Taps the button [text] of the dialog that is open. */
    fun confirm(text: String) = click(see(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())))

    fun type(field: String, text: String) = see(hasText(field)).performTextReplacement(text)

    /** The filter chips labelled [text]. */
    fun chips(text: String) = app.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    fun last(nodes: SemanticsNodeInteractionCollection) = nodes[nodes.fetchSemanticsNodes().size - 1]

    fun signIn(email: String = "owner@orderapp.test", password: String = "secret") {
        type("Email", email)
        type("Password", password)
        tap("Sign in")
    }

    /** Signs in as the owner and picks [name], which opens its Orders tab. */
    fun open(name: String = "Harbour Grill") {
        signIn()
        tap(name)
        see("Orders")
    }

    /** Opens Harbour Grill's Account tab, then [button] there. */
    fun account(button: String? = null) {
        open()
        tap("Account")
        button?.let { tap(it) }
    }

    /** The date of the seeded closed day: the next 25 December where the restaurant is. */
    fun nextChristmas(): String {
        val today = LocalDate.now(ZoneId.of("Africa/Johannesburg"))
        val christmas = today.withMonth(12).withDayOfMonth(25)
        return (if (christmas.isBefore(today)) christmas.plusYears(1) else christmas).toString()
    }

    /** The URL of the last page the app asked the browser to open. */
    fun lastOpenedLink(): String? =
        shadowOf(app.activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
}
