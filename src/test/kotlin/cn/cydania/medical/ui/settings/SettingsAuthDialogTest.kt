/*
 * Tests SettingsAuthDialog with a real HTTP client. The dialog's authenticate callback runs the
 * given suspend function on Dispatchers.IO inside runCatching, so success or any thrown failure
 * becomes a Result for the dialog, and onAuthenticated sets a flag that the test polls. One test
 * uses authenticateSettings against the medical API to see the wrong-password message and then a
 * successful login. The other points MerchantAuthService at a missing path, so a failure of any
 * other kind asks for a retry.
 */
package cn.cydania.medical.ui.settings

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.cydania.medical.BuildConfig
import cn.cydania.medical.authenticateSettings
import cn.cydania.medical.device.MerchantAuthService
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Talks to the medical API stand-in in stubs/ (account admin / demo1234).
@RunWith(RobolectricTestRunner::class)
class SettingsAuthDialogTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A single Android-engine Ktor client, closed after each test.
     */
    private val client = HttpClient(Android)

    @After
    fun close() = client.close()

    /**
     * Returns a reader for the flag, not its value, because the flag changes after the dialog
     * calls back.
     */
    private fun showDialog(authenticate: suspend (String, String) -> Unit): () -> Boolean {
        var authenticated = false
        rule.setContent {
            SettingsAuthDialog(onDismiss = {}, authenticate = { username, password ->
                runCatching { withContext(Dispatchers.IO) { authenticate(username, password) } }
            }, onAuthenticated = { authenticated = true })
        }
        return { authenticated }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun acceptsTheAccountAndRefusesAWrongPassword() {
        val authenticated = showDialog { username, password -> authenticateSettings(client, username, password) }
        // Confirm stays disabled until both the username and the password hold text.
        rule.onNodeWithTag("settings_auth_confirm").assertIsNotEnabled()
        rule.onNodeWithTag("settings_auth_username").performTextInput("admin")
        rule.onNodeWithTag("settings_auth_confirm").assertIsNotEnabled()
        rule.onNodeWithTag("settings_auth_password").performTextInput("wrong")
        rule.onNodeWithTag("settings_auth_confirm").assertIsEnabled().performClick()
        waitForText("用户名或密码错误")
        assertTrue(!authenticated())

        // Replacement is used because typing would append to the wrong password already in the
        // field.
        rule.onNodeWithTag("settings_auth_password").performTextReplacement("demo1234")
        rule.onNodeWithTag("settings_auth_confirm").performClick()
        // Success is seen only through the callback flag, so the test polls it for up to ten
        // seconds.
        rule.waitUntil(10_000) { authenticated() }
    }

    @Test
    fun anyOtherFailureAsksToRetry() {
        showDialog { username, password ->
            MerchantAuthService(client, "${BuildConfig.MEDICAL_API_BASE_URL}/missing").authenticate("demo", username, password)
        }
        rule.onNodeWithTag("settings_auth_username").performTextInput("admin")
        rule.onNodeWithTag("settings_auth_password").performTextInput("demo1234")
        rule.onNodeWithTag("settings_auth_confirm").performClick()
        waitForText("认证失败，请重试")
    }
}
