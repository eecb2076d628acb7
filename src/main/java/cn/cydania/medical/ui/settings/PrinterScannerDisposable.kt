/*
 * Stops the wrapped LAN printer scanner when the Compose effect that returned this object is
 * disposed.
 */
package cn.cydania.medical.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import cn.cydania.medical.ui.diagnosis.LanPrinterScanner

class PrinterScannerDisposable(
    private val scanner: LanPrinterScanner,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.stop()
    }
}
