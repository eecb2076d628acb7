/*
 * Removes the lifecycle observer from its owner when the Compose effect is disposed, which stops
 * further event delivery to it.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposableEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
