/*
 * Stores the cancel button's "取消" text as one top-level row-content lambda that is reused across
 * compositions.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val cancelButtonLabel: @Composable RowScope.() -> Unit =  {
                    Text(text = "取消")
                }
