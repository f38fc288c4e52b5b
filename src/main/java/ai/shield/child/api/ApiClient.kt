/*
 * Builds and caches one Retrofit service for the backend, created lazily on the first get and
 * rebuilt after configure clears the cache. Each request passes through an auth interceptor and a
 * retry interceptor, then optional certificate pinning and optional basic logging. The base URL
 * comes from the device store when one is stored, otherwise from the configured value, and it
 * always ends in a slash. Settings passed to configure take effect on the next build, except the
 * client id, which is read on each request.
 */
package ai.shield.child.api

import ai.shield.child.data.DeviceStore
import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {
    private const val DEFAULT_BASE_URL = "https://api.childguard.example/api/v1/"
    private const val DEFAULT_CLIENT_ID = "shield-rn-child/0.1.0"
    /**
     * These are volatile so that get's unlocked fast path and interceptors on network threads see
     * values written by configure.
     */
    @Volatile private var baseUrl = DEFAULT_BASE_URL
    @Volatile private var clientId = DEFAULT_CLIENT_ID
    @Volatile private var debug = false
    @Volatile private var enableLogging = false
    @Volatile private var pinningEnabled = true

    /**
     * Null means the next get builds a fresh service from the current settings and the stored base
     * URL.
     */
    @Volatile private var api: ShieldApi? = null

    /**
     * This shares the object's lock with get's synchronized block, so a reset cannot interleave
     * with a build.
     */
    @Synchronized
    fun configure(
        baseUrl: String = DEFAULT_BASE_URL,
        clientId: String = DEFAULT_CLIENT_ID,
        debug: Boolean = false,
        enableLogging: Boolean = false,
        pinningEnabled: Boolean = true,
    ) {
        this.baseUrl = baseUrl
        this.clientId = clientId
        this.debug = debug
        this.enableLogging = enableLogging
        this.pinningEnabled = pinningEnabled
        // Callers that already hold an older service keep its client, timeouts and pinning, but
        // still pick up the new client id.
        api = null
    }

    private fun authInterceptor(ctx: Context): Interceptor =
        Interceptor { chain ->
            val original = chain.request()
            // The token is read from the store on every request rather than captured at build
            // time, so a newly saved token applies without a rebuild.
            val jwt = DeviceStore.get(ctx).deviceJwt
            val request =
                if (!jwt.isNullOrBlank()) {
                    original.newBuilder().header("Authorization", "Bearer $jwt")
                        .header("X-Shield-Client", clientId)
                        .build()
                } else {
                    original
                }
            chain.proceed(request)
        }

    private fun build(ctx: Context): ShieldApi {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(authInterceptor(ctx))
            .addInterceptor(RetryInterceptor(3, 8000))
            .apply {
                // Pinning is skipped in debug or when it is disabled, and also when the effective
                // base URL is plain HTTP.
                if (pinningEnabled && !debug && effectiveBaseUrl(ctx).startsWith("https://")) {
                    certificatePinner(
                        CertificatePinner.Builder()
                            .add(
                                "guard.appmaker.example",
                                *PROD_PINS,
                            )
                            .add("*.guard.appmaker.example", *PROD_PINS)
                            .add("api.partnerhost.example", *PROD_PINS)
                            .add("api.childguard.example", *PROD_PINS)
                            .build(),
                    )
                }
                // BASIC level logs only request and response lines, not headers, so the bearer
                // token is not written out.
                if (enableLogging) {
                    val logger = HttpLoggingInterceptor()
                    logger.level = HttpLoggingInterceptor.Level.BASIC
                    addInterceptor(logger)
                }
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(effectiveBaseUrl(ctx))
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ShieldApi::class.java)
    }

    private fun effectiveBaseUrl(ctx: Context): String {
        // A failure while reading the store falls back to the configured URL, and so does a blank
        // stored value.
        val selected = runCatching { DeviceStore.get(ctx).apiBaseUrl }.getOrNull()
        val base = if (selected.isNullOrBlank()) baseUrl else selected
        // Retrofit rejects a base URL without a trailing slash, so "x/api/v1" becomes "x/api/v1/".
        return if (base.endsWith("/")) base else "$base/"
    }

    /**
     * Double-checked locking ensures that concurrent first calls build only one service. The
     * application context is used so that no activity is retained by the interceptor.
     */
    fun get(context: Context): ShieldApi =
        api ?: synchronized(this) {
            api ?: build(context.applicationContext).also { api = it }
        }

    // SPKI pins for the production API hosts.
    private val PROD_PINS =
        arrayOf(
            "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=",
            "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=",
            "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
            "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
            "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        )
}
