package policy

object ComponentMatcher {

    /**
     * True if any entry in the colon-joined [targets] equals, ignoring case
     * and surrounding whitespace, either the flattened component name [flat]
     * or its [short] flattened form.
     */
    fun matches(
        targets: String?,
        flat: String,
        short: String,
    ): Boolean {
        // Null, empty or blank targets never match.
        val t = targets?.takeIf { it.isNotBlank() } ?: return false
        // An empty entry, as in "a::b", trims to "" and matches only an empty flat or short name.
        return t.split(':').any {
            val entry = it.trim()
            entry.equals(flat, ignoreCase = true) ||
                entry.equals(short, ignoreCase = true)
        }
    }
}
