package website.orderapp.restaurant

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** The start (README): MainActivity against the stand-in backend, its screen printed as text. */
class StartApp : AppTest() {
    @Test
    fun start() {
        see("Sign in")
        println(app.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
