/*
 * Tests the startup gate: parseDeviceStatus turning a status reply into a DeviceAccess for a given
 * day, checkStartupAccess running the merchant app check before the device check, and the
 * DeviceStartupGate screen after a failed check. The day is fixed through today, so trial and
 * expiry comparisons do not depend on the real clock.
 */
package cn.cydania.medical.device

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceGateTest {
    @get:Rule
    val compose = createComposeRule()

    private val today = LocalDate.of(2026, 12, 16)

    /**
     * Builds a device status reply; an absent trial or expired becomes a JSON null, so reply("Y")
     * has "trial":null,"expired":null, while a given value is quoted.
     */
    private fun reply(status: String, trial: String? = null, expired: String? = null) =
        """{"android_id":"abc","merchant":"demo","status":"$status","trial":${trial?.let { "\"$it\"" }},"expired":${expired?.let { "\"$it\"" }}}"""

    @Test
    fun deviceStatusReplyDecidesTheGate() {
        // A trial ending two days after today gives TRIAL(3): today, tomorrow and the last day all
        // count.
        val trial = parseDeviceStatus(reply("N", trial = "2026-12-18"), "abc", today).access
        assertEquals(DeviceAccess.TRIAL(3), trial)
        assertTrue(trial.allowsAppContent())
        // A trial that ended the day before gives INACTIVE, and status Y with an expiry of the day
        // before gives EXPIRED.
        assertEquals(DeviceAccess.INACTIVE, parseDeviceStatus(reply("N", trial = "2026-12-15"), "abc", today).access)
        assertEquals(DeviceAccess.EXPIRED, parseDeviceStatus(reply("Y", expired = "2026-12-15"), "abc", today).access)
        // An expiry equal to today still gives ALLOWED, and the expiry string is kept as received.
        val allowed = parseDeviceStatus(reply("Y", expired = "2026-12-16"), "abc", today)
        assertEquals(DeviceAccess.ALLOWED, allowed.access)
        assertEquals("2026-12-16", allowed.expired)
        assertFalse(DeviceAccess.EXPIRED.allowsAppContent())
        // The home screen's remaining days come from a Checked TRIAL state, here 3.
        assertEquals(3L, trialRemainingDaysForHome(DeviceGateState.Checked(trial)))
    }

    @Test
    fun replyForAnotherDeviceIsRefused() {
        // The reply names device "abc" while "other" is expected, so parsing fails with the
        // mismatch message.
        val error = runCatching { parseDeviceStatus(reply("Y"), "other", today) }.exceptionOrNull()
        assertEquals("服务器返回的设备标识不匹配", error?.message)
    }

    @Test
    fun failedCheckShowsRetryAndExit() {
        val state = runBlocking {
            // fetchApp fails with an IOException, and fetchDevice would throw if it were reached.
            checkStartupAccess(today, fetchApp = { throw IOException("refused") }, fetchDevice = { error("unreached") })
        }
        var retries = 0
        var exits = 0
        compose.setContent {
            // The content lambda is empty; only the gate's own failure screen is shown.
            DeviceStartupGate(state = state, onRetry = { retries++ }, onExit = { exits++ }) {}
        }
        compose.onNodeWithText("请检查网络").assertIsDisplayed()
        compose.onNodeWithText(NETWORK_ERROR_MESSAGE).assertIsDisplayed()
        // Each press reaches its callback exactly once, as the counters show.
        compose.onNodeWithText("重试").performClick()
        compose.onNodeWithText("退出").performClick()
        assertEquals(1, retries)
        assertEquals(1, exits)
    }

    @Test
    fun blockedAccountSkipsTheDeviceCheck() {
        var deviceChecked = false
        val state = runBlocking {
            // The merchant app has status Y but an expiry before today, which yields SaasBlocked;
            // deviceChecked staying false shows the device fetch is skipped after that result.
            checkStartupAccess(
                today,
                fetchApp = { MerchantAppInfo(name = "Demo", description = null, status = "Y", expired = "2026-12-01") },
                fetchDevice = { deviceChecked = true; DeviceStatusResult(DeviceAccess.ALLOWED, null) },
            )
        }
        assertTrue(state is DeviceGateState.SaasBlocked)
        assertFalse(deviceChecked)
    }
}
