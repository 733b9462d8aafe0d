/*
 * Serializable daily tally of orders and earnings in tetri; absent fields decode as zero.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class Today(
    val orders: Int = 0,
    val earned_tetri: Int = 0,
)
