/*
 * Wraps a serializable list of driver classes; a missing classes field decodes as an empty list.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class ClassesResponse(val classes: List<DriverClass> = emptyList())
