/*
 * Decides at startup whether the app's content may appear, based on a DeviceGateState and a
 * merchant name. Only a Checked state whose access allows app content composes the content. Every
 * other state gets a full-screen page instead: a spinner while Checking, or otherwise a dialog
 * that cannot be dismissed. The dialog's title comes from deviceGateDialogTitle, and its body text
 * and buttons depend on the state, the access value and whether the merchant is "demo". Retry and
 * exit are left to the caller's onRetry and onExit callbacks.
 */
package cn.cydania.medical.device

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

@Composable
fun DeviceStartupGate(
    state: DeviceGateState,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    merchant: String = "demo",
    content: @Composable () -> Unit
) {
    // Returning early means the gate UI is never composed next to the content. Any Checked state
    // that reaches the code below has an access value that does not allow content.
    if (state is DeviceGateState.Checked && state.access.allowsAppContent()) {
        content()
        return
    }

    val context = LocalContext.current
    // Keyed on context, so ANDROID_ID is read once per context rather than on every recomposition.
    // A null or blank value falls back to a fixed placeholder string. Only the inactive-device
    // body shows this value.
    val deviceId = remember(context) {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: "无法获取"
    }

    BackHandler(enabled = false) {
        onExit()
    }

    // Fills the whole screen with the page colour, so nothing from the app shows behind the
    // spinner or dialog. The test tag lets UI tests find the gate.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(StartupDialogColors.page)
            .testTag("device_startup_gate"),
        contentAlignment = Alignment.Center
    ) {
        // Checking is compared with ==, so it is a single object. It gets a progress indicator and
        // status text instead of a dialog.
        if (state == DeviceGateState.Checking) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = StartupDialogColors.action)
                Text(
                    text = "正在注册并验证设备…",
                    modifier = Modifier.padding(top = 20.dp),
                    color = StartupDialogColors.text
                )
            }
        } else {
            // This when has no else branch, so these four cases cover every DeviceGateState. The
            // Checking branch cannot be reached here, since that state was handled above, but it
            // keeps the expression exhaustive.
            val merchantAppName = when (state) {
                is DeviceGateState.Checked -> state.appName
                is DeviceGateState.Failure -> state.appName
                is DeviceGateState.SaasBlocked -> state.appName
                DeviceGateState.Checking -> null
            }
            // Resolved the same way as the app name. A null result simply leaves the description
            // line out of the dialog.
            val merchantDescription = when (state) {
                is DeviceGateState.Checked -> state.appDescription
                is DeviceGateState.Failure -> state.appDescription
                is DeviceGateState.SaasBlocked -> state.appDescription
                DeviceGateState.Checking -> null
            }

            // Computed once because it is used twice: in the title slot, and as the start of the
            // body text for the inactive and fallback cases.
            val title = deviceGateDialogTitle(state, merchant)


            // With an empty onDismissRequest and back-press and outside-click dismissal turned
            // off, the dialog closes only through its buttons or a change of state.
            AlertDialog(
                onDismissRequest = {},
                shape = RoundedCornerShape(28.dp),
                containerColor = StartupDialogColors.container,
                titleContentColor = StartupDialogColors.title,
                textContentColor = StartupDialogColors.text,
                tonalElevation = 0.dp,
                modifier = Modifier.border(1.dp, StartupDialogColors.border, RoundedCornerShape(28.dp)),
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                ),
                title = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("device_gate_dialog_title"),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = title,
                            color = StartupDialogColors.title,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The name is shown only when the state carries a non-null one.
                        merchantAppName?.let {
                            Text(
                                text = it,
                                color = StartupDialogColors.title,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        merchantDescription?.let {
                            Text(
                                text = it,
                                color = StartupDialogColors.mutedText,
                                fontSize = 16.sp
                            )
                        }
                        // Same condition as the trial-ended check in deviceGateDialogTitle, so the
                        // title and this contact block always appear together.
                        if (state is DeviceGateState.Checked && state.access == DeviceAccess.EXPIRED && merchant == "demo") {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "免费试用已结束，请联系商务对接，洽谈合作事宜。",
                                    color = StartupDialogColors.text,
                                    fontSize = 18.sp
                                )
                                Text(
                                    text = "电话：13000000000",
                                    modifier = Modifier.clickable {
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // but does not place the call.
                                        context.startActivity(
                                            Intent(
                                                Intent.ACTION_DIAL,
                                                Uri.parse("tel:13000000000")
                                            )
                                        )
                                    },
                                    color = StartupDialogColors.action,
                                    fontSize = 18.sp
                                )
                                Text(
                                    text = "微信：13000000000",
                                    color = StartupDialogColors.text,
                                    fontSize = 18.sp
                                )
                            }
                        } else if (state is DeviceGateState.Checked && state.access == DeviceAccess.INACTIVE) {
                            // Inactive devices get the title followed by a contact suffix, then an
                            // account line and the device ID read above.
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    text = "$title，请联系相关负责人。",
                                    color = StartupDialogColors.text,
                                    fontSize = 18.sp
                                )
                                Text(
                                    text = "Saas 账号：demo",
                                    color = StartupDialogColors.mutedText,
                                    fontSize = 16.sp
                                )
                                Text(
                                    text = "设备 ID: $deviceId",
                                    color = StartupDialogColors.mutedText,
                                    fontSize = 16.sp
                                )
                            }
                        } else {
                            // Failure and SaasBlocked show the message carried by the state. Any
                            // other Checked state reuses the title. For example, merchant "acme"
                            // with EXPIRED access gets the title "设备已过期", so the body reads
                            // "设备已过期，请联系相关负责人。".
                            Text(
                                text = when (state) {
                                    is DeviceGateState.Failure -> state.message
                                    is DeviceGateState.SaasBlocked -> state.message
                                    else -> "$title，请联系相关负责人。"
                                },
                                color = StartupDialogColors.text,
                                fontSize = 18.sp
                            )
                        }
                    }
                },
                confirmButton = {
                    if (state is DeviceGateState.Checked && state.access == DeviceAccess.EXPIRED && merchant == "demo") {
                        // In the demo trial-ended case the confirm slot exits, and no retry is
                        // offered.
                        TextButton(
                            onClick = onExit,
                            colors = ButtonDefaults.textButtonColors(contentColor = StartupDialogColors.action)
                        ) {
                            Text(text = "退出")
                        }
                    } else {
                        // Every other case offers retry as the confirm action.
                        TextButton(
                            onClick = onRetry,
                            colors = ButtonDefaults.textButtonColors(contentColor = StartupDialogColors.action)
                        ) {
                            Text(text = "重试")
                        }
                    }
                },
                dismissButton = {
                    if (state is DeviceGateState.Checked && state.access == DeviceAccess.EXPIRED && merchant == "demo") {
                    } else {
                        // The dismiss slot stays empty in the demo trial-ended case, because the
                        // confirm button already exits there. Every other case gets a separate
                        // exit button here.
                        TextButton(
                            onClick = onExit,
                            colors = ButtonDefaults.textButtonColors(contentColor = StartupDialogColors.action)
                        ) {
                            Text(text = "退出")
                        }
                    }
                }
            )
        }
    }
}

/**
 * Branches are checked in order and the first match wins, so more specific cases must come before
 * general ones. A Checked state whose access is neither INACTIVE nor EXPIRED falls through to the
 * generic title.
 */
fun deviceGateDialogTitle(state: DeviceGateState, merchant: String): String = when {
    state is DeviceGateState.SaasBlocked -> "SaaS 账号状态"
    // Exact string equality: if the failure message differs in any way, the state drops to the
    // general failure title on the next line.
    state is DeviceGateState.Failure && state.message == "无法连接接口服务器，请检查网络。" -> "请检查网络"
    state is DeviceGateState.Failure -> "验证失败"
    // Must stay above the generic EXPIRED branch. Otherwise a "demo" merchant would get "设备已过期"
    // instead of the trial-ended title, and the title would no longer match the body shown for
    // that case.
    state is DeviceGateState.Checked && state.access == DeviceAccess.EXPIRED && merchant == "demo" -> "免费试用已结束"
    state is DeviceGateState.Checked && state.access == DeviceAccess.INACTIVE -> "设备未激活"
    state is DeviceGateState.Checked && state.access == DeviceAccess.EXPIRED -> "设备已过期"
    else -> "设备验证"
}
