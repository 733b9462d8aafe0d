/*
 * Holds an earnings report decoded by kotlinx.serialization: five period summaries and a per-day
 * list.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any key still decodes, using EarnPeriod() or an empty
 * list.
 */
@Serializable
data class EarningsResponse(
    val today: EarnPeriod = EarnPeriod(),
    val week: EarnPeriod = EarnPeriod(),
    val month: EarnPeriod = EarnPeriod(),
    val avg_day: EarnPeriod = EarnPeriod(),
    val avg_week: EarnPeriod = EarnPeriod(),
    val days: List<EarnDay> = emptyList(),
)
