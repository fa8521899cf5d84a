/*
 * Checks the pure rules in GeoRules without Android or the bridge: how timeout and max age are
 * clamped, which inputs count as a mock, how permission states map to strings, and how fix
 * accuracy is compared.
 */
package com.solverex.geoguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoRulesTest {
    @Test
    fun timeoutAndMaxAgeAreClampedWithDefaults() {
        // Null, NaN and infinity fall back to 10,000; 999.9 is raised to 1,000, 15,000.7 drops its
        // fraction and 120,000 is capped at 60,000.
        assertEquals(listOf(10_000L, 10_000L, 10_000L, 1_000L, 15_000L, 60_000L),
            listOf(null, Double.NaN, Double.POSITIVE_INFINITY, 999.9, 15_000.7, 120_000.0).map(GeoRules::clampTimeout))
        // Null, NaN and negatives give 0, and 900,000 is capped at 600,000.
        assertEquals(listOf(0L, 0L, 0L, 30_000L, 600_000L),
            listOf(null, Double.NaN, -5.0, 30_000.0, 900_000.0).map(GeoRules::clampMaxAge))
    }

    @Test
    fun isMockCountsEachSourceAndTheSettingOnlyBelowApi23() {
        assertFalse(GeoRules.isMock(35, false, false, false, null))
        // The first flag counts from API 31 up but not at 30.
        assertTrue(GeoRules.isMock(31, true, null, false, null))
        assertFalse(GeoRules.isMock(30, true, null, false, null))
        assertTrue(GeoRules.isMock(35, null, true, false, null))
        assertTrue(GeoRules.isMock(35, null, null, true, null))
        // The string setting counts only as "1" and only below API 23.
        assertTrue(GeoRules.isMock(22, null, null, false, "1"))
        assertFalse(GeoRules.isMock(22, null, null, false, "0"))
        assertFalse(GeoRules.isMock(22, null, null, false, ""))
        assertFalse(GeoRules.isMock(23, null, null, false, "1"))
    }

    @Test
    fun permissionStringIsGrantedWithCoarseAndDeniedOnlyWhenFineIsDenied() {
        // A coarse grant wins whatever the fine state; without it, only a denied fine state gives
        // "denied".
        assertEquals("granted", GeoRules.permissionString(true, "DENIED"))
        assertEquals("denied", GeoRules.permissionString(false, "denied"))
        assertEquals("prompt", GeoRules.permissionString(false, "PROMPT"))
        assertEquals("prompt", GeoRules.permissionString(false, "PROMPT_WITH_RATIONALE"))
    }

    @Test
    fun aBetterFixIsStrictlyMoreAccurateAndGoodEnoughIs25mOrBetter() {
        // A missing previous accuracy always loses, unknown accuracy loses to 40, and equal
        // accuracy is not better.
        assertTrue(GeoRules.isBetter(500.0, null))
        assertTrue(GeoRules.isBetter(40.0, GeoRules.UNKNOWN_ACCURACY_M))
        assertFalse(GeoRules.isBetter(40.0, 40.0))
        assertTrue(GeoRules.goodEnough(GeoRules.GOOD_ACCURACY_M))
        assertFalse(GeoRules.goodEnough(25.1))
        assertFalse(GeoRules.goodEnough(GeoRules.UNKNOWN_ACCURACY_M))
    }
}
