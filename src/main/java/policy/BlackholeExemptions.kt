/*
 * Gives a fixed list of package names whose network traffic is kept in blackhole mode.
 */
package policy

object BlackholeExemptions {
    /** Phone, dialer and emergency apps, which keep their network in blackhole mode. */
    fun packages(): List<String> = listOf(
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.android.emergency",
        "com.google.android.apps.safetyhub",
    )
}
