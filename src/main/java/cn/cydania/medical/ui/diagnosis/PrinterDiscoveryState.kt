/*
 * Holds the discovered LAN printers, whether a scan is running, and any error.
 */
package cn.cydania.medical.ui.diagnosis

data class PrinterDiscoveryState(
    val printers: List<LanPrinter> = emptyList(),
    val isScanning: Boolean = false,
    val errorMessage: String? = null,
)
