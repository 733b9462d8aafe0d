/*
 * Defines a serializable data class that bundles a Driver with its classes and other settings
 * blocks.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Only driver is required when decoding; any other field missing from the input takes its default.
 */
@Serializable
data class MeResponse(
    val driver: Driver,
    val classes: List<DriverClass> = emptyList(),
    val today: Today = Today(),
    val config: Config = Config(),
    val photo_check: PhotoCheck = PhotoCheck(),
    val needs_license: Boolean = false,
)
