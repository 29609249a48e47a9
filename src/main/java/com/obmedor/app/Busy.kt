/*
 * Runs a suspending action and shows any ordinary exception's message as a toast, while
 * cancellation is rethrown.
 */
package com.obmedor.app

import android.view.View
import java.util.concurrent.CancellationException

/** Run an action while busy; failures become toasts. */
internal suspend fun MainActivity.busy(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast(e.message ?: "Something went wrong")
    } finally {
        // Cleared on every exit, including cancellation.
        busy = false
        statusText.visibility = View.GONE
    }
}
