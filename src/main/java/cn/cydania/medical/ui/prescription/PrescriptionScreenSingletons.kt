/*
 * Holds fixed composable content for the prescription list screen as lambdas stored in object
 * properties. Each property is built once, when the object is first used, so callers pass the same
 * lambda instance each time instead of creating a new one on every recomposition. The
 * LazyItemScope receivers suit lazy list item slots, and the RowScope receiver suits row content
 * such as a button label.
 */
package cn.cydania.medical.ui.prescription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PrescriptionScreenSingletons {
    // Disclaimer card shown at the top of the prescription list
    internal val disclaimerItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "免责声明：本系统收录药方均源自《国家级名医秘验方》（该书全国各地新华书店有售）。所有方剂仅供学习参考，使用前请咨询专业中医师辨证指导，切勿自行抓药服用。", modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White.copy(alpha = 0.72f))
            .padding(22.dp), color = Color(0xFFC67D2B), fontSize = 15.sp, lineHeight = 25.sp)
    }

    /**
     * Passes no arguments, so everything the greeting shows comes from PrescriptionGreeting
     * itself.
     */
    internal val greetingItem: @Composable LazyItemScope.() -> Unit = {
        PrescriptionGreeting()
    }

    // Loading indicator while prescriptions are being fetched
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            // The Box's fixed 120 dp height gives the spinner a slot of constant size while data
            // loads.
            CircularProgressIndicator(color = PrescriptionGold)
        }
    }

    // Empty search result message
    internal val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        StatusCard("没有找到相关方剂，请更换关键词重试。", PrescriptionInk)
    }

    /**
     * Carries no click handling of its own; any action belongs to whatever places this lambda in a
     * Row.
     */
    internal val showAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "更多  ···", color = PrescriptionGold, fontWeight = FontWeight.SemiBold)
    }
}
