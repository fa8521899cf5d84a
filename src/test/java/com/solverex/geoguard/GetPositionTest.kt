/*
 * Drives getPosition through the real bridge while a shadow LocationManager feeds it fixes. The
 * helpers build a fresh GPS fix, push it and run the main looper, or move the fake clock so that
 * timers fire. The tests cover the checks made before any fix is awaited, an immediate resolve,
 * settling on the best of several fixes, reuse of a cached fix under maxAgeMs, and the mock flag.
 */
package com.solverex.geoguard

import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class GetPositionTest : BridgeHost() {
    /**
     * Both the wall time and the elapsed time are set to now, so the fix has an age of zero until
     * the clock is moved on.
     */
    private fun fix(accuracy: Float, lat: Double = 13.75) = Location(GPS_PROVIDER).apply {
        latitude = lat
        longitude = 100.5
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun deliver(loc: Location) {
        locations.simulateLocation(loc)
        // The fix reaches the plugin only through callbacks queued on the main looper, so those
        // must run before answer() is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * idleFor moves Robolectric's paused clock forward, so the plugin's scheduled timeout and
     * settle tasks fire.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun errorCode(answer: JSONObject?) = answer!!.getJSONObject("error").getString("code")

    @Test
    fun rejectsWithoutPermissionServicesProviderOrFix() {
        // Each step turns on one more requirement, which shows the order of the checks:
        // permission, then services, then the GPS provider, then the wait for a fix.
        assertEquals("PERMISSION_DENIED", errorCode(call("getPosition")))
        grantLocation()
        locations.setLocationEnabled(false)
        assertEquals("SERVICES_OFF", errorCode(call("getPosition")))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(GPS_PROVIDER, false)
        assertEquals("POSITION_UNAVAILABLE", errorCode(call("getPosition")))
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // The call stays pending, so nothing answers until the 3000 ms timeout passes.
        assertNull(call("getPosition", """{"timeout":3000}"""))
        advance(3000)
        assertEquals("TIMEOUT", errorCode(answer()))
    }

    @Test
    fun goodFixResolvesAtOnce() {
        grantLocation()
        assertNull(call("getPosition"))
        val loc = fix(25f)
        deliver(loc)
        val data = data(answer())
        // A 25 m fix is good enough, so it resolves without settling, and ts carries the fix's
        // wall time.
        assertEquals(
            """{"lat":13.75,"lng":100.5,"accuracy":25,"mock":false,"platform":"android","native":true,"provider":"gps","ts":${loc.time}}""",
            data.toString(),
        )
    }

    @Test
    fun worseFirstFixSettlesOnTheBestFix() {
        grantLocation()
        call("getPosition")
        deliver(fix(80f, lat = 1.0))
        deliver(fix(40f, lat = 2.0))
        deliver(fix(60f, lat = 3.0))
        // None of 80, 40 or 60 is good enough, so the call waits out SETTLE_MS and then gives the
        // 40 m fix at lat 2.0, not the latest one.
        assertNull(answer())
        advance(GeoRules.SETTLE_MS)
        val best = data(answer())
        assertEquals(2.0, best.getDouble("lat"), 0.0)
        assertEquals(40.0, best.getDouble("accuracy"), 0.0)
    }

    @Test
    fun maxAgeTakesAFreshLastKnownFixAndSkipsAStaleOne() {
        grantLocation()
        // A last-known fix within maxAgeMs resolves at once even at 300 m, and no location request
        // is registered.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(300f, lat = 7.0))
        assertEquals(7.0, data(call("getPosition", """{"maxAgeMs":60000}""")).getDouble("lat"), 0.0)
        assertTrue(locations.getLocationRequests(GPS_PROVIDER).isEmpty())

        // At 61 s the cached fix is older than 60,000 ms, so the call waits for a live fix, and a
        // 5 m fix resolves it.
        advance(61_000)
        assertNull(call("getPosition", """{"maxAgeMs":60000}"""))
        deliver(fix(5f, lat = 8.0))
        assertEquals(8.0, data(answer()).getDouble("lat"), 0.0)
    }

    @Test
    fun mockFixResolvesWithMockTrue() {
        grantLocation()
        call("getPosition")
        deliver(fix(10f).apply { isMock = true })
        assertEquals(true, data(answer()).getBoolean("mock"))
    }
}
