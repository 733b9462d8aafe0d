package ge.nikadigital.flashtaxi.driver.data

/** A location fix. accuracyM and heading may be null. */
data class Fix(val lat: Double, val lng: Double, val accuracyM: Float?, val heading: Float? = null)
