/*
 * Loads the tetri balance and transaction list into state; unauthorized errors call logout(), and
 * other errors leave state untouched.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.openEarnings(token: String) {
    when (val r = Api.transactions(token)) {
        is Api.Result.Ok -> _state.update { it.copy(balanceTetri = r.data.balance_tetri, transactions = r.data.items) }
        is Api.Result.Err -> if (r.code == "unauthorized") logout()
    }
}
