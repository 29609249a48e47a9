package com.obmedor.app

import android.widget.EditText
import java.util.concurrent.CancellationException

/** Send an added place, then go back to the current home screen. */
internal suspend fun MainActivity.addPlaceSubmit(
    name: String,
    chosen: Category?,
    where: LatLng,
    notes: EditText
) {
    try {
        community.addPlace(name, chosen, where, notes.text.toString())
        toast("Added - thanks")
        // Runs only after the send succeeds, so a failure leaves the current screen as it is.
        showCurrentHome()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast(e.message ?: "Couldn't send")
    }
}
