/*
 * Declares the backend calls as Retrofit suspend functions. Each one returns a Response, so
 * callers can read the HTTP status as well as the body. The device/policy-version, policy,
 * app-limits, allowlist, school-hours and focus-session calls read policy. The remaining calls
 * post the push token, override-code checks, heartbeats, events, app usage and install reports.
 */
package ai.shield.child.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The child device's calls to the backend, relative to the configured base URL. */
interface ShieldApi {
    @GET("device/policy-version")
    suspend fun policyVersion(): Response<PolicyVersionDto>

    @GET("device/policy")
    suspend fun devicePolicy(): Response<DevicePolicy>

    @GET("device/app-limits")
    suspend fun deviceAppLimits(): Response<List<DeviceAppLimit>>

    @GET("device/allowlist")
    suspend fun deviceAllowlist(): Response<List<DeviceAllowlistEntry>>

    @GET("device/school-hours")
    suspend fun deviceSchoolHours(): Response<List<DeviceSchoolHours>>

    /** 204 when no focus session is set. */
    @GET("device/focus-session")
    suspend fun deviceFocusSession(): Response<DeviceFocusSession>

    /**
     * The subject is placed into the path, so it must be a valid path segment.
     */
    @POST("device/{subject}/push-token")
    suspend fun pushToken(@Path("subject") subject: String, @Body body: PushTokenRequest): Response<Unit>

    @POST("device/override-code/verify")
    suspend fun verifyOverrideCode(@Body body: OverrideCodeRequest): Response<Unit>

    /**
     * The reply's fields (DoH host, family zone, server clock) are applied by HeartbeatWorker.
     */
    @POST("device/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): Response<HeartbeatResponse>

    /**
     * The reply may carry a renewed device token and a DoH hostname, which FeedUploader takes.
     */
    @POST("device/events")
    suspend fun postEvents(@Body body: EventBatchRequest): Response<EventBatchResponse>

    @POST("device/app-usage")
    suspend fun postAppUsage(@Body body: AppUsageRequest): Response<AcceptedResponse>

    @POST("device/app-installs")
    suspend fun postAppInstalls(@Body body: AppInstallsRequest): Response<AcceptedResponse>
}
