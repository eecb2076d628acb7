package cn.cydania.medical.ui.diagnosis

import kotlinx.coroutines.flow.StateFlow

/** Discovers LAN printers and exposes the discovery state. */
interface LanPrinterScanner { val state: StateFlow<PrinterDiscoveryState>; fun start(); fun stop() }
