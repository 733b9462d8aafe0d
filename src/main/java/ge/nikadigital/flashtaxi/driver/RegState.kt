/*
 * Holds the driver registration form as one immutable value, starting at step 1 with empty text
 * fields, no photo URIs, agree false and car class economy.
 */
package ge.nikadigital.flashtaxi.driver

import android.net.Uri

/**
 * As a data class, it is updated through copy, which replaces only the named fields and keeps all
 * others.
 */
data class RegState(
    val step: Int = 1,
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = "",
    val licenseNumber: String = "",
    val licenseIssue: String = "",
    val licenseExpiry: String = "",
    val birthDate: String = "",
    val referral: String = "",
    val carModel: String = "",
    val carPlate: String = "",
    val carYear: String = "",
    val carColor: String = "",
    val carClass: String = "economy",
    val frontUri: Uri? = null,
    val backUri: Uri? = null,
    val agree: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null
)
