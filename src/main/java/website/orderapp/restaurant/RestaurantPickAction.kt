/*
 * Turns a click on one restaurant row into a call that reports that restaurant's id.
 */
package website.orderapp.restaurant

import website.orderapp.core.Restaurant

/**
 * Action for a single restaurant row in [RestaurantPicker]: fires [onPick]
 * with the restaurant's id.
 */
private class RestaurantPickAction(
    private val onPick: (String) -> Unit,
    private val restaurant: Restaurant,
) : () -> Unit {
    /**
     * Only the id string reaches onPick.
     */
    override fun invoke() = onPick(restaurant.id)
}
