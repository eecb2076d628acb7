/*
 * Holds composable content as object-level values, so every caller receives the same lambda
 * instance across recompositions. Two of them are plain icon content, and three are item bodies
 * for a lazy list. Each one delegates to a composable or builds a small fixed layout without
 * taking any parameters.
 */
package cn.cydania.medical.ui.inquiry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the inquiry screen.
 */
internal object InquiryScreenSingletons {

    val copyIconContent: @Composable () -> Unit = { CopyIcon() }

    val speakerIconContent: @Composable () -> Unit = { SpeakerIcon() }

    val welcomeItem: @Composable LazyItemScope.() -> Unit = { InquiryWelcome() }

    /**
     * Adds 8 dp of vertical space as its own list item.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    // Loading indicator row shown while a reply is pending
    val loadingRowItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A 22 dp spinner with a 2 dp stroke in InquiryOrange, inset 20 dp from the start and
            // 4 dp from the top.
            CircularProgressIndicator(
                modifier = Modifier.padding(start = 20.dp, top = 4.dp).size(22.dp),
                color = InquiryOrange,
                strokeWidth = 2.dp,
            )
        }
    }
}
