package ge.nikadigital.flashtaxi.driver.data

// Amount in tetri (1/100 GEL) rendered as "lari.tetri".
fun formatGel(tetri: Int): String {
    // Sign is split off so the tetri part is never negative: -5 gives "-0.05".
    val neg = if (tetri < 0) "-" else ""
    val a = kotlin.math.abs(tetri)
    return "$neg${a / 100}.${(a % 100).toString().padStart(2, '0')}"
}

/**
 * Rating arrives times 100: 475 gives "4.8".
 */
fun formatRating(x100: Int): String = "%.1f".format(x100 / 100.0)

/**
 * From 1000 m up shows kilometres, so 1500 gives "1.5 კმ".
 */
fun formatDistance(m: Int): String =
    if (m >= 1000) "%.1f კმ".format(m / 1000.0) else "$m მ"

// Georgian label for a car class slug; unknown slugs are shown as is.
fun classKa(slug: String): String = when (slug) {
    "economy" -> "ეკონომი"
    "comfort_plus" -> "კომფორტი+"
    "comfort" -> "კომფორტი"
    "minivan" -> "მინივენი"
    else -> slug
}

// Georgian label for a payment method; anything unknown counts as cash.
fun payLabelKa(payment: String): String = when (payment) {
    "corporate" -> "კორპორატიული"
    "wallet" -> "საფულე"
    "card" -> "ბარათი"
    else -> "ნაღდი"
}
