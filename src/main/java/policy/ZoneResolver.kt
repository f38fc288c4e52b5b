/*
 * Turns a zone id into a ZoneId; a null, blank or unparsable id gives the device zone.
 */
package policy

import java.time.ZoneId

object ZoneResolver {
    /** The family's zone when [id] parses, else the device's default zone. */
    fun resolve(id: String?): ZoneId =
        id?.takeIf { it.isNotBlank() }?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
}
