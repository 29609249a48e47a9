/*
 * Shares one OkHttp client with a 10-second connect timeout and a 60-second read timeout, and runs
 * ValhallaRouter on the IO dispatcher so callers suspend instead of blocking.
 */
package com.obmedor.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Routes a truck off the main thread; holds the HTTP client the app's calls share. */
object Router {
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun route(origin: LatLng, dest: LatLng, profile: TruckProfile, heading: Float?, stops: List<LatLng>): TruckRoute =
        withContext(Dispatchers.IO) { ValhallaRouter.route(origin, dest, profile, heading, stops) }
}
