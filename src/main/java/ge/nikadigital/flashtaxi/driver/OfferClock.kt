package ge.nikadigital.flashtaxi.driver

import android.content.Context

/** Offer countdown: a deadline per offer id in SharedPreferences, so a repeated poll does not restart it. */
object OfferClock {
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("offer_clock", Context.MODE_PRIVATE)

    /** Seconds left (≥0); the deadline is set to now + timerS the first time the offer is seen. */
    fun secondsLeft(ctx: Context, offerId: Long, timerS: Int): Int {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val deadline = p.getLong(offerId.toString(), 0L).takeIf { it > 0L }
            ?: (now + timerS * 1000L).also { p.edit().putLong(offerId.toString(), it).apply() }
        return ((deadline - now + 999) / 1000).coerceAtLeast(0L).toInt()
    }

    fun clear(ctx: Context, id: Long) = prefs(ctx).edit().remove(id.toString()).apply()

    /** Drops the deadlines already past. */
    fun prune(ctx: Context) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val past = p.all.filterValues { (it as? Long ?: 0L) < now }.keys
        if (past.isNotEmpty()) p.edit().apply { past.forEach { remove(it) } }.apply()
    }
}
