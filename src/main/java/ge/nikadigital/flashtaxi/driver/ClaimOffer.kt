package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.Order

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.claimOffer(token: String, offer: Order) {
    when (val r = Api.orderAction(token, offer.id, "claim")) {
        is Api.Result.Ok -> _state.update {
            // Both outcomes clear the selection and reset offerSecondsLeft to zero, whatever the
            // claim result.
            it.copy(busy = false, offer = null, offerSecondsLeft = 0, active = r.data.order)
        }
        is Api.Result.Err -> _state.update {
            it.copy(busy = false, offer = null, offerSecondsLeft = 0, notice = r.message)
        }
    }
    // This runs after either branch, so it sees the updated state.
    syncOfferSound()
}
