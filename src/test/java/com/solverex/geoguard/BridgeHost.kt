package com.solverex.geoguard

import android.Manifest
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The plugin's real host: Capacitor's BridgeActivity, which loads YodGeoGuard from the assets'
 * capacitor.plugins.json. Calls go in as the page's JS sends them and answers are read back from the
 * JS that the bridge evaluates in its WebView.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeHost {
    lateinit var activity: BridgeActivity
    lateinit var locations: ShadowLocationManager
    private var lastId = 0

    @Before
    fun startHost() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.39"
        })
        activity = Robolectric.buildActivity(BridgeActivity::class.java).setup().get()
        locations = shadowOf(activity.getSystemService(LocationManager::class.java))
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun grantLocation() = grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Sends the call, waits for Capacitor's plugin thread, runs the main looper and returns the answer, if any. */
    fun call(method: String, options: String = "{}"): JSONObject? {
        val bridge = activity.bridge
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            """{"type":"message","callbackId":"${++lastId}","pluginId":"YodGeoGuard","methodName":"$method","options":$options}""",
        )
        val ran = CountDownLatch(1)
        bridge.execute { ran.countDown() }
        ran.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return answer()
    }

    /** The answer to the latest call, once the bridge has sent it. */
    fun answer(): JSONObject? {
        val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript ?: return null
        val result = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        return result.takeIf { it.getString("callbackId") == "$lastId" }
    }

    /** The data of a call that resolved. */
    fun data(answer: JSONObject?): JSONObject {
        assertTrue(answer.toString(), answer!!.getBoolean("success"))
        return answer.getJSONObject("data")
    }
}
