package ai.shield.child.api

import child.core.AppLogger
import retrofit2.Response
import java.io.IOException

/**
 * Result type for network calls. [IOException] is mapped to
 * [NetworkError]; cancellation is rethrown; any other throwable is mapped to [Unexpected].
 */
sealed class NetResult<out T> {
    data class Success<T>(val value: T) : NetResult<T>()
    data class HttpError(val code: Int, val message: String?) : NetResult<Nothing>()
    data class NetworkError(val cause: IOException) : NetResult<Nothing>()
    data class Unexpected(val cause: Throwable) : NetResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    /**
     * Every failure variant yields null, so the error detail is lost here.
     */
    fun getOrNull(): T? = (this as? Success)?.value
}

suspend fun <T> safeCall(
    tag: String,
    block: suspend () -> Response<T>,
): NetResult<T> = try {
    val resp = block()
    if (resp.isSuccessful && resp.body() != null) {
        // The non-null check above is what makes this assertion hold.
        NetResult.Success(resp.body()!!)
    } else if (resp.isSuccessful && resp.body() == null) {
        // HTTP 2xx with no body is reported as unexpected.
        NetResult.Unexpected(IllegalStateException("Empty body"))
    } else {
        // Only the status code is logged, not resp.message().
        AppLogger.debug(tag, "HTTP ${resp.code()}")
        // The message is still returned to callers even though logging omits it.
        NetResult.HttpError(resp.code(), resp.message())
    }
} catch (e: IOException) {
    // Only the exception class name is logged, never its message.
    AppLogger.debug(tag, "Network error: ${e.javaClass.simpleName}")
    NetResult.NetworkError(e)
} catch (e: kotlinx.coroutines.CancellationException) {
    throw e
} catch (e: Throwable) {
    // Anything other than a connectivity problem is reported as unexpected.
    AppLogger.warn(tag, "Unexpected call error", e)
    NetResult.Unexpected(e)
}
