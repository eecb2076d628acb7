/*
 * Checks the personal reports list against MediaStoreStandIn registered under the media authority.
 * save() writes a small WebP into MediaStore under the report folder for a given date. The screen
 * must group items by date, with today's group open and older groups collapsed. A tapped report
 * opens in an image viewer, and back closes that viewer while leaving the list in place.
 */
package cn.cydania.medical.ui.reports

import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import cn.cydania.medical.stubs.MediaStoreStandIn
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalReportsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Follows the MediaStore pending-item order: insert with IS_PENDING set to 1, write the bytes,
     * then set it to 0 so queries can see the item.
     */
    private fun save(name: String, date: LocalDate) {
        val resolver = rule.activity.contentResolver
        val item = resolver.insert(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/webp")
                // The path is the report prefix plus the ISO date and a slash, for example
                // 2024-01-02/. That date is what the group tags below use.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$REPORT_DIRECTORY_PREFIX$date/")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            },
        )!!
        resolver.openOutputStream(item, "w")!!.use {
            // A blank 40×80 bitmap, stored losslessly, is enough for a decodable report image.
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, it)
        }
        resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    }

    @Test
    fun listsReportsByDateAndOpensOne() {
        // The provider must exist before save() inserts anything and before the screen queries.
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
        val today = LocalDate.now()
        save("today.webp", today)
        save("older.webp", LocalDate.of(2024, 1, 2))
        rule.setContent { PersonalReportsScreen(onBackClick = {}, onHomeClick = {}, onSettingsClick = {}) }

        rule.waitUntil(5_000) { rule.onAllNodesWithTag("report_item_today.webp").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("report_group_2024-01-02").assertExists()
        // The older date starts collapsed: its group header exists, but its item appears only
        // after the toggle is clicked.
        rule.onAllNodesWithTag("report_item_older.webp").assertCountEquals(0)
        rule.onNodeWithTag("report_group_toggle_2024-01-02").performClick()
        rule.onNodeWithTag("report_item_older.webp").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("完整诊断报告").fetchSemanticsNodes().isNotEmpty() }
        // Back on the dispatcher closes the viewer instead of leaving the screen, so today's item
        // is still listed afterwards.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onAllNodesWithTag("personal_report_image_viewer").assertCountEquals(0)
        rule.onNodeWithTag("report_item_today.webp").assertExists()
    }
}
