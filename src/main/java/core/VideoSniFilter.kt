/*
 * Matches a host name against a fixed list of video-streaming domains.
 */
package core

object VideoSniFilter {
    private val DOMAINS = listOf(
        "youtube.com", "youtu.be", "googlevideo.com", "ytimg.com",
        "tiktok.com", "tiktokv.com", "tiktokcdn.com",
        "netflix.com", "nflxvideo.net",
        "twitch.tv", "ttvnw.net",
        "vimeo.com", "dailymotion.com",
    )

    /** True for a host on, or under, a video-streaming domain, ignoring case. */
    fun isBlocked(host: String): Boolean {
        val h = host.trimEnd('.').lowercase()
        // A dot must come before the suffix: "notyoutube.com" fails, while "m.YouTube.com."
        // matches.
        return DOMAINS.any { h == it || h.endsWith(".$it") }
    }
}
