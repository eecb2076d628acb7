/*
 * Shows a modal dialog that collects a username and password, runs the caller-supplied suspend
 * authenticate function, and calls onAuthenticated on success or shows an error under the password
 * field on failure. Field text, error text and a busy flag are held as composition state. While
 * the busy flag is set, the inputs, cancel button and outside dismissal are all disabled. The
 * caller decides what to do after success or cancel; the dialog never closes itself.
 */
package cn.cydania.medical.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun SettingsAuthDialog(
    onDismiss: () -> Unit,
    authenticate: suspend (String, String) -> Result<Unit>,
    onAuthenticated: () -> Unit
) {
    // Held with remember, not rememberSaveable, so all four values start over after a
    // configuration change or when the dialog leaves composition.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isAuthenticating by remember { mutableStateOf(false) }
    // This scope is tied to the dialog's composition, so removing the dialog cancels any
    // authenticate call still in progress.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = {
            if (!isAuthenticating) {
                // A back press or outside tap is ignored while a request runs, so the request's
                // result always has a dialog to report into.
                onDismiss()
            }
        },
        modifier = Modifier.testTag("settings_auth_dialog"),
        title = { Text(text = "商户验证") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(text = "请输入商户账号和密码")
                OutlinedTextField(
                    value = username,
                    onValueChange = {
                        username = it
                        errorMessage = null
                    },
                    modifier = Modifier.testTag("settings_auth_username"),
                    enabled = !isAuthenticating,
                    label = { Text(text = "商户账号") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true
                )
                // The error appears as supporting text on this field only, and typing in either
                // field clears it.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        errorMessage = null
                    },
                    modifier = Modifier.testTag("settings_auth_password"),
                    enabled = !isAuthenticating,
                    label = { Text(text = "密码") },
                    supportingText = errorMessage?.let { message ->
                        { Text(text = message) }
                    },
                    isError = errorMessage != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!isAuthenticating && username.isNotBlank() && password.isNotEmpty()) {
                        // Set before launching so a second tap cannot start a parallel request;
                        // the same flag disables both fields and both buttons.
                        isAuthenticating = true
                        errorMessage = null
                        scope.launch {
                            val result = try {
                                // The username is trimmed because a blank-only one is rejected
                                // above, but the password is sent exactly as typed.
                                authenticate(username.trim(), password)
                            } catch (cancellation: CancellationException) {
                                // This must be rethrown first, because the Exception catch below
                                // would otherwise turn coroutine cancellation into a displayed
                                // failure.
                                throw cancellation
                            } catch (_: Exception) {
                                Result.failure<Unit>(Exception("认证失败，请重试"))
                            }
                            // Cleared before branching so controls come back on both the success
                            // and the failure path.
                            isAuthenticating = false
                            if (result.isSuccess) {
                                onAuthenticated()
                            } else {
                                val message = result.exceptionOrNull()?.message
                                // Only a failure whose message exactly equals this literal is
                                // shown as-is. Any other failure message, a null message, or a
                                // thrown exception falls back to the generic retry text.
                                errorMessage = if (message == "用户名或密码错误") {
                                    message
                                } else {
                                    "认证失败，请重试"
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.testTag("settings_auth_confirm"),
                enabled = !isAuthenticating && username.isNotBlank() && password.isNotEmpty()
            ) {
                // The label switches to the in-progress text while the flag is set and back
                // afterwards.
                Text(text = if (isAuthenticating) "验证中…" else "确认")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("settings_auth_cancel"),
                enabled = !isAuthenticating
            ) {
                // Clicking this calls onDismiss directly and does not check the busy flag itself;
                // it relies on enabled being false during a request.
                Text(text = "取消")
            }
        }
    )
}
