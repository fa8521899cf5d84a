/*
 * Exercises checkPermission, requestPermission and openSettings through the bridge. Grants made in
 * a test add up, and services are toggled on the shadow location manager. status folds location,
 * servicesEnabled and precise into one string so that each state is checked with a single
 * comparison.
 */
package com.solverex.geoguard

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PermissionJobsTest : BridgeHost() {
    private fun status(answer: JSONObject?): String {
        val data = data(answer)
        return "${data.getString("location")} services=${data.getBoolean("servicesEnabled")} precise=${data.getBoolean("precise")}"
    }

    @Test
    fun checkPermissionPromptsBeforeAnyGrant() {
        // With nothing granted, the state is prompt, not denied, and the shadow reports services
        // on.
        assertEquals("prompt services=true precise=false", status(call("checkPermission")))
    }

    @Test
    fun checkPermissionTellsCoarseFromPreciseAndServicesOff() {
        // Coarse alone gives granted but not precise, fine then adds precise, and switching
        // location off changes only servicesEnabled.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("granted services=true precise=false", status(call("checkPermission")))
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("granted services=true precise=true", status(call("checkPermission")))
        locations.setLocationEnabled(false)
        assertEquals("granted services=false precise=true", status(call("checkPermission")))
    }

    @Test
    fun requestPermissionAsksForCoarseAndFineAndResolvesThroughPermCallback() {
        // The call stays pending until the system permission result comes back, so there is no
        // answer yet.
        assertNull(call("requestPermission"))
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions
        // Coarse and fine are asked for in a single request.
        assertEquals(setOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), asked.toSet())

        // The grants are set on the shadow application before the result is delivered, so the
        // status built in the callback sees both as granted.
        grantLocation()
        val granted = PackageManager.PERMISSION_GRANTED
        // Passing the request code back routes the result to the plugin's permission callback, and
        // idling the looper lets it resolve.
        activity.onRequestPermissionsResult(request.requestCode, asked, intArrayOf(granted, granted))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("granted services=true precise=true", status(answer()))
    }

    @Test
    fun requestPermissionResolvesAtOnceWhenCoarseIsGranted() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        // When coarse is already held, the call resolves at once and no system request is made.
        assertEquals("granted services=true precise=false", status(call("requestPermission")))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun openSettingsOpensLocationSourceOrThisAppsDetails() {
        // The location target opens the location source settings.
        assertEquals("""{"opened":true}""", data(call("openSettings", """{"target":"location"}""")).toString())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Without a target, the app's details screen opens, addressed by a package URI for this
        // app.
        assertEquals("""{"opened":true}""", data(call("openSettings")).toString())
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), details.data)
    }
}
