package policy

object ResponseClassifier {
    enum class ResponseStatus { OK, INVALID, INCORRECT, RATE_LIMITED, OFFLINE }

    /** HTTP status code → [ResponseStatus]; null = no response (offline). */
    fun classify(code: Int?): ResponseStatus = when {
        // Only 403 and 429 get their own status. Every other code, like null, maps to OFFLINE.
        code in 200..299 -> ResponseStatus.OK
        code == 403 -> ResponseStatus.INCORRECT
        code == 429 -> ResponseStatus.RATE_LIMITED
        else -> ResponseStatus.OFFLINE
    }

    /** True when the code is exactly six digits. */
    fun isValidCode(code: String): Boolean = code.matches(Regex("^\\d{6}$"))
}
