package com.solverex.geoguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PermissionJobsTest : BridgeHost() {
    @Test
    fun checkPermissionPromptsBeforeAnyGrant() {
        val answer = call("checkPermission")!!
        assertTrue(answer.toString(), answer.getBoolean("success"))
        val data = answer.getJSONObject("data")
        assertEquals("prompt", data.getString("location"))
        assertEquals(true, data.getBoolean("servicesEnabled"))
        assertEquals(false, data.getBoolean("precise"))
    }
}
