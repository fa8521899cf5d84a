/*
 * Exposes location permission status, a settings shortcut and a one-shot position fix to the
 * WebView through Capacitor. getPosition checks permission and device location services, clamps
 * the options through GeoRules, then posts a PositionRequest to the main looper. The request
 * resolves from a recent cached fix if maxAgeMs allows, otherwise asks the Fused Location Provider
 * when Play services are available and falls back to LocationManager updates. Fixes feed a
 * best-so-far that resolves at once when accurate enough, after a settle delay otherwise, or when
 * the hard timeout fires. finish and fail share one AtomicBoolean, so each call is settled once,
 * and cleanup then releases timers, listener and cancellation token.
 */
package com.solverex.geoguard

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ─────────────────────────────────────────────────────────────────────────────
 *  YodGeoGuard (Android) — native one-shot position via Fused Location Provider
 *
 *  เมื่อเจอพิกัดปลอม (mock) → mock:true เสมอ WebView เอาไปตัดสินต่อเอง
 *
 *   1) ถ้ามี GMS → ลอง Fused ก่อน ถ้าได้ null/ล้ม → ถอย LocationManager
 *   2) LocationManager (gps/network) พร้อม abort timeout เสมอ
 *  ส่วนสิทธิ์ตรวจผ่าน Capacitor permission model
 *
 *  plugin นี้ไม่มีตรรกะระยะทาง/threshold
 * ─────────────────────────────────────────────────────────────────────────────
 */
@CapacitorPlugin(
    name = "YodGeoGuard",
    permissions = [
        Permission(
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ],
            alias = YodGeoGuardPlugin.ALIAS_LOCATION,
        ),
        Permission(
            strings = [Manifest.permission.ACCESS_COARSE_LOCATION],
            alias = YodGeoGuardPlugin.ALIAS_COARSE,
        ),
    ],
)
class YodGeoGuardPlugin : Plugin() {

    companion object {
        private const val TAG = "YodGeoGuard"
        /**
         * The "location" alias asks for coarse and fine together, while ALIAS_COARSE covers coarse
         * only and is what every "is any location allowed" check reads.
         */
        const val ALIAS_LOCATION = "location"
        const val ALIAS_COARSE = "coarseLocation"
    }

    /**
     * Timers, PositionRequest.start, LocationManager callbacks and Task listeners without an
     * executor all run on this main looper, so a request's best, listener and cts fields are only
     * touched from one thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── permission helpers ──────────────────────────────────────────────
    private fun coarseGranted(): Boolean =
        getPermissionState(ALIAS_COARSE) == PermissionState.GRANTED

    private fun fineGranted(): Boolean =
        getPermissionState(ALIAS_LOCATION) == PermissionState.GRANTED

    private fun locationManager(): LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * API 28+ reads the single system switch; older versions count services as on if either GPS or
     * network is enabled. A missing manager or any exception counts as off, which makes
     * getPosition reject with SERVICES_OFF.
     */
    private fun servicesEnabled(): Boolean {
        val lm = locationManager() ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun statusObject(): JSObject {
        // Uses the enum name, e.g. "DENIED" or "PROMPT_WITH_RATIONALE", with "PROMPT" when null.
        // permissionString gives "granted" whenever coarse is granted, even if fine is denied; the
        // rationale state maps to "prompt".
        val fineState = getPermissionState(ALIAS_LOCATION)?.name ?: "PROMPT"
        return JSObject().apply {
            put(
                "location",
                GeoRules.permissionString(coarseGranted(), fineState),
            )
            put("servicesEnabled", servicesEnabled())
            put("precise", fineGranted())
        }
    }

    @PluginMethod
    fun checkPermission(call: PluginCall) = call.resolve(statusObject())

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        // Holding coarse alone is enough to skip the system dialog, so a user who granted only
        // approximate location is not asked again for precise.
        if (coarseGranted()) return call.resolve(statusObject())
        // The callback is found by the name "permCallback", so renaming that method breaks the
        // reply.
        requestPermissionForAlias(ALIAS_LOCATION, call, "permCallback")
    }

    @PermissionCallback
    private fun permCallback(call: PluginCall) {
        call.resolve(statusObject())
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        // Reports only whether the settings screen could be launched, not whether the user changed
        // anything there.
        var opened = true
        try {
            // "location" opens the system location switch; any other value, or none, opens this
            // app's details page.
            val intent = when (call.getString("target") ?: "app") {
                "location" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                else -> Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                )
            }
            // Needed because startActivity may be called from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            opened = false
            Log.w(TAG, "openSettings ล้ม: " + e.message)
        }
        call.resolve(JSObject().apply { put("opened", opened) })
    }

    // ── getPosition ─────────────────────────────────────────────────────
    @PluginMethod
    fun getPosition(call: PluginCall) {
        // The second argument is the error code JS switches on; the Thai text is only the message.
        if (!coarseGranted()) {
            return call.reject("ยังไม่ได้รับสิทธิ์ตำแหน่ง", GeoRules.E_PERMISSION_DENIED)
        }
        if (!servicesEnabled()) {
            return call.reject("บริการตำแหน่งของเครื่องปิดอยู่", GeoRules.E_SERVICES_OFF)
        }
        // Examples: timeout 500 → 1000, absent or NaN → 10000, 120000 → 60000; maxAgeMs -5 → 0,
        // 900000 → 600000.
        val timeoutMs = GeoRules.clampTimeout(call.getDouble("timeout"))
        val maxAgeMs = GeoRules.clampMaxAge(call.getDouble("maxAgeMs"))
        // Constructing the request on the main thread keeps all of its state on one thread and
        // starts its startedAt clock there.
        main.post { PositionRequest(call, timeoutMs, maxAgeMs).start() }
    }

    // ── Location → JSObject (รวม isMock กลางเดียว) ──────────────────────
    private fun mockOf(loc: Location): Boolean {
        // Each of the three signals is read inside its own try, so a throwing accessor becomes
        // null or false instead of failing the call. Passing null for the allow-mock setting means
        // the API ≤22 settings branch of isMock never applies here.
        val sdk = Build.VERSION.SDK_INT
        val isMockApi31 = if (sdk >= Build.VERSION_CODES.S) {
            try {
                loc.isMock
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }
        val isFromMock = try {
            loc.isFromMockProvider
        } catch (_: Throwable) {
            null
        }
        val extras = try {
            loc.extras?.getBoolean("mockLocation", false) == true
        } catch (_: Throwable) {
            false
        }
        return GeoRules.isMock(sdk, isMockApi31, isFromMock, extras, null)
    }

    private fun toJs(loc: Location): JSObject = JSObject().apply {
        put("lat", loc.latitude)
        put("lng", loc.longitude)
        // A fix without accuracy reports 99999 m, so JS always gets a number, and such a fix never
        // passes goodEnough.
        put("accuracy", if (loc.hasAccuracy()) loc.accuracy.toDouble() else GeoRules.UNKNOWN_ACCURACY_M)
        put("mock", mockOf(loc))
        put("platform", "android")
        put("native", true)
        put("provider", loc.provider ?: "unknown")
        // A non-positive fix time falls back to the current wall clock.
        put("ts", if (loc.time > 0) loc.time else System.currentTimeMillis())
    }

    // ── คำขอตำแหน่ง 1 ครั้ง (best-so-far + settle + hard timeout) ──────
    inner class PositionRequest(
        val call: PluginCall,
        val timeoutMs: Long,
        val maxAgeMs: Long,
    ) {
        /**
         * Flipped exactly once by finish or fail; late Fused, listener or timer callbacks check it
         * and return.
         */
        private val done = AtomicBoolean(false)
        /**
         * Monotonic clock, so remaining() is unaffected by wall-clock changes.
         */
        private val startedAt = SystemClock.elapsedRealtime()
        private var best: Location? = null
        private var cts: CancellationTokenSource? = null
        private var listener: LocationListener? = null

        private val timeoutTask = Runnable { onTimeout() }
        /**
         * Resolves whatever best holds when the task fires, which may be better than the fix that
         * scheduled it.
         */
        private val settleTask = Runnable { best?.let { finish(it) } }

        fun start() {
            // This single deadline bounds the whole request, including the Fused attempt and any
            // later LocationManager fallback.
            main.postDelayed(timeoutTask, timeoutMs) // กำแพง timeout ที่ native ชั้นเดียว

            // (ก) ใช้แคชเมื่อ maxAgeMs > 0
            if (maxAgeMs > 0) {
                // A cache hit resolves at once; finish removes the timeout just posted.
                cachedWithin(maxAgeMs)?.let {
                    finish(it)
                    return
                }
            }
            // (ข) สดจริง: ลอง Fused (ถ้ามี GMS) → null/ล้ม ถอย LocationManager
            if (gmsAvailable()) startFused() else startLocationManager()
        }

        /**
         * Can be negative once time is up, so callers clamp it. Example: 10000 ms timeout, 3000 ms
         * elapsed → 7000.
         */
        private fun remaining(): Long = timeoutMs - (SystemClock.elapsedRealtime() - startedAt)

        /**
         * Compares against the fix's own elapsed-realtime stamp, converting nanoseconds to
         * milliseconds.
         */
        private fun ageMs(loc: Location): Long =
            (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000L

        private fun cachedWithin(maxAge: Long): Location? {
            val lm = locationManager() ?: return null
            var best: Location? = null
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                val loc = try {
                    lm.getLastKnownLocation(p)
                } catch (_: Exception) {
                    null
                } ?: continue
                val age = ageMs(loc)
                // The range excludes negative ages and includes the bound. With maxAge 5000, a
                // 4000 ms old fix is kept and a 6000 ms old one is skipped.
                if (age in 0..maxAge) {
                    if (best == null || loc.accuracy < best.accuracy) best = loc
                }
            }
            return best
        }

        /**
         * Any result other than SUCCESS, or any throw, sends the request to LocationManager.
         */
        private fun gmsAvailable(): Boolean = try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (_: Throwable) {
            false
        }

        @SuppressLint("MissingPermission")
        private fun startFused() {
            try {
                val client = LocationServices.getFusedLocationProviderClient(context)
                // Fused may search for the remaining budget but at least 1000 ms; a maxUpdateAge
                // of 0 forces a fresh fix rather than a cached one.
                val request = CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setDurationMillis(remaining().coerceAtLeast(GeoRules.MIN_TIMEOUT_MS))
                    .setMaxUpdateAgeMillis(maxAgeMs) // อายุที่ยอมรับ
                    .build()
                // Kept so cleanup can cancel a pending Fused request when the timeout or another
                // path settles the call first.
                val c = CancellationTokenSource().also { cts = it }
                client.getCurrentLocation(request, c.token)
                    .addOnSuccessListener { loc ->
                        if (done.get()) return@addOnSuccessListener
                        // A null result falls back with whatever time is left; the timeout task
                        // still bounds that fallback.
                        if (loc != null) finish(loc) else startLocationManager()
                    }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "fused ล้ม → LocationManager: " + e.message)
                        if (!done.get()) startLocationManager()
                    }
            } catch (t: Throwable) {
                Log.w(TAG, "fused ใช้ไม่ได้ → LocationManager: " + t.message)
                startLocationManager()
            }
        }

        @SuppressLint("MissingPermission")
        private fun startLocationManager() {
            // Stops a late Fused callback from registering listeners after the call has already
            // settled.
            if (done.get()) return
            val lm = locationManager() ?: return fail("เครื่องนี้ไม่มีบริการตำแหน่ง", GeoRules.E_POSITION_UNAVAILABLE)
            // Only enabled providers are kept; when both are on, the same listener gets fixes from
            // each and onFix merges them.
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter {
                    try {
                        lm.isProviderEnabled(it)
                    } catch (_: Exception) {
                        false
                    }
                }
            if (providers.isEmpty()) {
                return fail("ไม่มีแหล่งพิกัดที่เปิดอยู่", GeoRules.E_POSITION_UNAVAILABLE)
            }
            val l = object : LocationListener {
                override fun onLocationChanged(loc: Location) = this@PositionRequest.onFix(loc)
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}

                @Deprecated("API < 30")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            }
            listener = l
            var registered = 0
            for (prov in providers) {
                try {
                    // Zero interval and distance ask for every update, delivered on the main
                    // looper.
                    lm.requestLocationUpdates(prov, 0L, 0f, l, Looper.getMainLooper())
                    registered++
                } catch (e: Exception) {
                    Log.w(TAG, "requestLocationUpdates($prov) ล้ม: " + e.message)
                }
            }
            // One successful registration is enough to keep waiting; only when all fail does the
            // call reject.
            if (registered == 0) fail("ขอพิกัดจากระบบไม่ได้", GeoRules.E_POSITION_UNAVAILABLE)
        }

        fun onFix(loc: Location) {
            if (done.get()) return
            val acc = if (loc.hasAccuracy()) loc.accuracy.toDouble() else GeoRules.UNKNOWN_ACCURACY_M
            val bestAcc = best?.let { if (it.hasAccuracy()) it.accuracy.toDouble() else GeoRules.UNKNOWN_ACCURACY_M }
            // Captured before best is updated, so the settle delay is scheduled only on the first
            // fix of the request.
            val first = best == null
            // isBetter is a strict less-than, so a fix with equal accuracy keeps the earlier one.
            if (GeoRules.isBetter(acc, bestAcc)) best = loc
            // Example: a first fix at 40 m becomes best and schedules settle; at 9000 ms into a
            // 10000 ms timeout that delay is min(2000, 1000) = 1000. A later 18 m fix resolves
            // with itself immediately.
            if (GeoRules.goodEnough(acc)) {
                finish(loc) // แม่น → ทันที ไม่รอ settle
                return
            }
            // ยังไม่พอ → fix แรกตั้ง settle แล้วส่ง best
            if (first) main.postDelayed(settleTask, minOf(GeoRules.SETTLE_MS, remaining().coerceAtLeast(0)))
        }

        /**
         * Any best fix, however inaccurate, is preferred over a TIMEOUT rejection.
         */
        private fun onTimeout() {
            val loc = best
            if (loc != null) finish(loc) else fail("ไม่ได้พิกัดภายในเวลาที่กำหนด", GeoRules.E_TIMEOUT)
        }

        /**
         * Safe to run more than once: removing absent callbacks does nothing, and fields are
         * nulled afterwards.
         */
        private fun cleanup() {
            main.removeCallbacks(timeoutTask)
            main.removeCallbacks(settleTask)
            listener?.let { l ->
                try {
                    locationManager()?.removeUpdates(l)
                } catch (_: Exception) {
                }
            }
            listener = null
            try {
                cts?.cancel()
            } catch (_: Throwable) {
            }
            cts = null
        }

        private fun finish(loc: Location) {
            // compareAndSet lets only the first of finish or fail proceed; cleanup runs before the
            // result reaches JS.
            if (!done.compareAndSet(false, true)) return
            cleanup()
            call.resolve(toJs(loc))
        }

        private fun fail(msg: String, code: String) {
            if (!done.compareAndSet(false, true)) return
            cleanup()
            call.reject(msg, code)
        }
    }
}
