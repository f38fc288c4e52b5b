/*
 * Retries a failed HTTP call inside OkHttp's interceptor chain. The request is re-sent unchanged,
 * and the delay between tries doubles until it reaches the cap. With maxRetries 3 and maxDelayMs
 * 1000, the waits are 250, 500 and 1000 ms, and the fourth response or exception goes to the
 * caller.
 */
package ai.shield.child.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a call that failed with an [IOException] or a 5xx up to [maxRetries] times, waiting
 * 250 ms, 500 ms, 1 s, ... between tries, never more than [maxDelayMs].
 */
class RetryInterceptor(private val maxRetries: Int, private val maxDelayMs: Long) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 0
        while (true) {
            try {
                val response = chain.proceed(chain.request())
                // A response below 500 returns at once, so 4xx replies are never retried. Once the
                // tries are used up, the last 5xx is returned as a response, not thrown.
                if (response.code < 500 || attempt >= maxRetries) return response
                // The failed response is closed before the next try, so its connection is freed.
                response.close()
            } catch (e: IOException) {
                if (attempt >= maxRetries) throw e
            }
            // Shifting left doubles the delay for each attempt. At attempt 3 it would be 2000 ms,
            // so a 1000 ms cap cuts it back to 1000.
            Thread.sleep((BASE_DELAY_MS shl attempt).coerceAtMost(maxDelayMs))
            attempt++
        }
    }

    private companion object {
        const val BASE_DELAY_MS = 250L
    }
}
