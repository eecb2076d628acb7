package cn.cydania.medical

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import cn.cydania.medical.device.DeviceGateState
import cn.cydania.medical.device.DeviceStatusViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity and waits, up to [timeoutMillis], until the startup gate has an answer. */
internal fun startMainActivity(timeoutMillis: Long = 30_000): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val gate = ViewModelProvider(activity)[DeviceStatusViewModel::class.java]
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (gate.state.value == DeviceGateState.Checking && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    return activity
}

/** The root views of every window on screen, the activity's first (dialogs have their own window). */
internal fun windowViews(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
}

/** The texts on screen, read from every Compose root's semantics tree. */
internal fun screenTexts(activity: Activity): List<String> {
    val views = windowViews()
    fun rootsOf(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rootsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
    return (views.ifEmpty { listOf(activity.window.decorView) }).flatMap(::rootsOf).flatMap { root ->
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheLicenceServersRefusal() {
        val activity = startMainActivity()
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), texts.any { it.contains("拒绝") })
        assertTrue(texts.toString(), "重试" in texts && "退出" in texts)
    }
}
