/*
 * Supplies the restaurant account type, branding and home screen to the shared activity base, and
 * registers a body encoder on creation.
 */
package website.orderapp.restaurant

import android.os.Bundle
import androidx.compose.runtime.Composable
import website.orderapp.core.AccountType
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.OrderAppActivity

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
