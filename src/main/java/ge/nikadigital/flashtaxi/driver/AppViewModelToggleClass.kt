/*
 * Saves the driver's class selection: the enabled slugs from target go to the server, and the
 * class list the server returns becomes the classes in state.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.DriverClass
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.toggleClass(token: String, target: List<DriverClass>,
                                              current: List<DriverClass>) {
    // Only enabled entries are sent, so [a on, b off] sends [a], and all-disabled sends an empty
    // list.
    val slugs = target.filter { it.enabled }.map { it.slug }
    when (val r = Api.setClasses(token, slugs)) {
        is Api.Result.Ok -> _state.update { it.copy(classes = r.data.classes) }
        // On failure the previous class selection is restored
        is Api.Result.Err -> _state.update { it.copy(classes = current, notice = r.message) }
    }
}
