package com.solverex.geoguard

/**
 * ─────────────────────────────────────────────────────────────────────────────
 *  YodGeoGuard — pure decision rules (NO android/capacitor dependency)
 *
 *  คณิตล้วน + primitive เท่านั้น
 *  → ไม่มี haversine / threshold ระยะทางในนี้
 * ─────────────────────────────────────────────────────────────────────────────
 */
object GeoRules {

  // ── ข้อความ error ให้ JS switch ได้ ──
  const val E_PERMISSION_DENIED = "PERMISSION_DENIED"
  const val E_SERVICES_OFF = "SERVICES_OFF"
  const val E_TIMEOUT = "TIMEOUT"
  const val E_POSITION_UNAVAILABLE = "POSITION_UNAVAILABLE"

  /**
   * Sentinel for a fix without accuracy. It is larger than GOOD_ACCURACY_M, so it never resolves
   * early, and any measured accuracy beats it in isBetter.
   */
  const val UNKNOWN_ACCURACY_M = 99999.0
  const val GOOD_ACCURACY_M = 25.0

  // ── นโยบาย timeout / maxAge ──
  const val DEFAULT_TIMEOUT_MS = 10_000L
  const val MIN_TIMEOUT_MS = 1_000L
  const val MAX_TIMEOUT_MS = 60_000L
  const val MAX_AGE_CAP_MS = 600_000L
  const val SETTLE_MS = 2_000L

  /** timeout ที่คีบอยู่ในช่วง 1s–60s, ค่า default 10s ถ้าไม่ส่งมา/ผิดปกติ */
  fun clampTimeout(ms: Double?): Long {
    // Null, NaN and infinite values fall back to 10s. toLong truncates, so 500.7 becomes 500 and
    // is clamped to 1000, and 120000.0 becomes 60000.
    val v = ms?.takeIf { it.isFinite() } ?: DEFAULT_TIMEOUT_MS.toDouble()
    return v.toLong().coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
  }

  /** maxAgeMs ที่คีบอยู่ ≤ 600s, ค่า default 0 (ไม่ยอมอ่านแคช) */
  fun clampMaxAge(ms: Double?): Long {
    // Null, non-finite and negative values give 0, which makes the plugin skip the last-known
    // cache.
    val v = ms?.takeIf { it.isFinite() } ?: 0.0
    return v.toLong().coerceIn(0L, MAX_AGE_CAP_MS)
  }

  /**
   * ตัดสินว่าเป็นพิกัดปลอม (mock provider) หรือไม่
   *
   *  - API ≥31: ใช้ Location.isMock
   *  - ทุก API: isFromMockProvider หรือ "mockLocation" ใน extras
   *  - API ≤22: ค่า settings.secure "mock_location"
   */
  fun isMock(
    sdk: Int,
    isMockApi31: Boolean?,
    fromMockProvider: Boolean?,
    extrasMock: Boolean,
    allowMockSetting: String?, // Settings.Secure.ALLOW_MOCK_LOCATION (≤22)
  ): Boolean {
    if (sdk >= 31 && isMockApi31 == true) return true
    if (fromMockProvider == true) return true
    if (extrasMock) return true
    // ≤22: "0"/null = ไม่ปลอม, ค่าอื่น (เช่น "1") = เปิดช่องไว้
    if (sdk < 23 && !allowMockSetting.isNullOrEmpty() && allowMockSetting != "0") {
      return true
    }
    return false
  }

  /**
   * แปลงสถานะ permission ดิบ → ค่า 3 สถานะที่ web ใช้
   *  granted | denied | prompt
   */
  fun permissionString(coarseGranted: Boolean, fineState: String): String = when {
    coarseGranted -> "granted"
    // Reached only when coarse is not granted; only an explicit DENIED fine state reports
    // "denied".
    fineState.equals("DENIED", ignoreCase = true) -> "denied"
    else -> "prompt" // PROMPT / ยังไม่เคยขอ
  }

  /** fix ใหม่ "ดีกว่าหรือไม่" — ใช้เลือก best-so-far */
  fun isBetter(newAccuracy: Double, bestAccuracy: Double?): Boolean =
    bestAccuracy == null || newAccuracy < bestAccuracy

  /** พอใจทันที (ยิง resolve ทันที ไม่รอ settle) หรือยัง */
  fun goodEnough(accuracy: Double): Boolean = accuracy <= GOOD_ACCURACY_M
}
