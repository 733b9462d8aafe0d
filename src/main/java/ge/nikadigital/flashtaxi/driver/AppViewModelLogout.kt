/*
 * Calls Api.logout when a token exists; a null token does nothing.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api

suspend fun AppViewModel.logout(token: String?) {
    if (token != null) Api.logout(token)
}
