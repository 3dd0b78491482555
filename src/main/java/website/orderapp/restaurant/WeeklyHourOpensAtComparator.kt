/*
 * Orders weekly hours by opensAt, earliest first, using compareValues.
 */
package website.orderapp.restaurant

import java.util.Comparator

internal class WeeklyHourOpensAtComparator : Comparator<WeeklyHour> {
    override fun compare(a: WeeklyHour, b: WeeklyHour): Int = compareValues(a.opensAt, b.opensAt)
}
