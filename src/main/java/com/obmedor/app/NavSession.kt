/*
 * Shares the pending route computation across threads; @Volatile keeps the latest one visible.
 */
package com.obmedor.app

import kotlinx.coroutines.Deferred

/** The route being planned, if any. */
object NavSession {
    @Volatile var planning: Planning? = null

    class Planning(val result: Deferred<TruckRoute>)
}
