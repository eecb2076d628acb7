/*
 * Keeps the replay-prompt speaker icon in one top-level composable lambda, so every call reuses
 * the same lambda instance.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.cydania.medical.R

private val replayPromptIcon: @Composable () -> Unit =  {
                    Image(
                        painter = painterResource(R.drawable.ic_preview_speaker),
                        contentDescription = "再次播放提示语音",
                        modifier = Modifier.size(26.dp),
                    )
                }

/**
 * Exposes the private lambda to the rest of the module; the 26 dp image's content description is
 * read by accessibility services.
 */
@Composable
internal fun DiagnosisPreviewReplayIcon() = replayPromptIcon()
