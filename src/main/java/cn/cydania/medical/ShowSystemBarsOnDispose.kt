/*
 * On dispose, shows the system bars again through the window's insets controller; nothing happens
 * when the activity or its window is null.
 */
package cn.cydania.medical

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class ShowSystemBarsOnDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
