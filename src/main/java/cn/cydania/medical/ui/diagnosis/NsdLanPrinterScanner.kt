/*
 * Discovers IPP and IPPS printers on the local network through DNS-SD and publishes them as a
 * `StateFlow`. `start` registers one discovery listener per service type while holding `lock`. A
 * Wi-Fi multicast lock is kept while any listener is registered. Listener callbacks add, replace
 * or remove printers, and they keep the list sorted by lowercase name. `stop` detaches the
 * listeners under the lock but calls `NsdManager` outside it. Failures show up as `errorMessage`,
 * and `isScanning` follows whether any listener remains.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** NSD implementation of [LanPrinterScanner]. */
class NsdLanPrinterScanner(context: Context) : LanPrinterScanner {
    private val applicationContext = context.applicationContext
    private val nsdManager = applicationContext.getSystemService(NsdManager::class.java)!!
    /**
     * Reference counting is off, so a single `release` frees the lock however many times it was
     * acquired.
     */
    private val multicastLock = applicationContext.getSystemService(WifiManager::class.java)!!
        .createMulticastLock("medical-printer-discovery")
        .apply { setReferenceCounted(false) }
    private val lock = Any()
    /**
     * The map is keyed by service type, and a non-empty map means a scan is active.
     */
    private val listeners = linkedMapOf<String, NsdManager.DiscoveryListener>()
    private val mutableState = MutableStateFlow(PrinterDiscoveryState())
    override val state: StateFlow<PrinterDiscoveryState> = mutableState.asStateFlow()

    override fun start() = synchronized(lock) {
        // Calling start again while a scan is running does nothing.
        if (listeners.isNotEmpty()) return@synchronized
        if (!multicastLock.isHeld) multicastLock.acquire()
        // Replaces the whole previous state, including old printers and errors, before discovery
        // starts.
        mutableState.value = PrinterDiscoveryState(isScanning = true)
        SERVICE_TYPES.forEach(::startDiscoveryLocked)
        // If every `discoverServices` call threw, the lock is released so it is not held while
        // nothing is scanning.
        if (listeners.isEmpty() && multicastLock.isHeld) multicastLock.release()
    }

    override fun stop() {
        // Taking a snapshot and clearing under the lock makes later `removeListener` callbacks
        // no-ops on the map. The `NsdManager` calls run outside the lock.
        val activeListeners = synchronized(lock) {
            val active = listeners.values.toList()
            listeners.clear()
            mutableState.value = mutableState.value.copy(isScanning = false)
            active
        }
        activeListeners.forEach { listener ->
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
        if (multicastLock.isHeld) multicastLock.release()
    }

    /**
     * The caller must hold `lock`; `start` is the only caller.
     */
    private fun startDiscoveryLocked(serviceType: String) {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // After a failed start, the listener is detached and its entry removed, and the
                // error is kept in the state.
                runCatching { nsdManager.stopServiceDiscovery(this) }
                removeListener(serviceType, "无法扫描局域网打印机（$errorCode）")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                removeListener(serviceType, "停止打印机扫描失败（$errorCode）")
            }
            override fun onDiscoveryStarted(registrationType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) {
                removeListener(serviceType)
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // The id combines the service name and type, so one name advertised under both
                // types gives two entries.
                val printer = LanPrinter(
                    id = "${service.serviceName}.${service.serviceType}",
                    name = service.serviceName,
                    serviceType = service.serviceType,
                )
                synchronized(lock) {
                    // Any entry with the same id is replaced rather than duplicated, the list is
                    // re-sorted, and any earlier error is cleared.
                    mutableState.value = mutableState.value.copy(
                        printers = (mutableState.value.printers.filterNot { it.id == printer.id } + printer)
                            .sortedBy { it.name.lowercase() },
                        errorMessage = null,
                    )
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) =
                synchronized(lock) {
                    // Lost services are matched with the same name-plus-type id that
                    // `onServiceFound` builds.
                    mutableState.value = mutableState.value.copy(
                        printers = mutableState.value.printers
                            .filterNot { it.id == "${service.serviceName}.${service.serviceType}" },
                    )
                }
        }
        // The listener is stored before discovery starts so that callbacks arriving at once can
        // find its entry.
        listeners[serviceType] = listener
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            // A synchronous failure affects only this service type; scanning goes on if another
            // listener is registered.
            listeners.remove(serviceType)
            mutableState.value = mutableState.value.copy(
                isScanning = listeners.isNotEmpty(),
                errorMessage = e.message ?: "无法扫描局域网打印机",
            )
        }
    }

    /**
     * Once the last listener is removed, the multicast lock is released; a null message keeps any
     * existing error.
     */
    private fun removeListener(serviceType: String, errorMessage: String? = null) = synchronized(lock) {
        listeners.remove(serviceType)
        if (listeners.isEmpty() && multicastLock.isHeld) multicastLock.release()
        mutableState.value = mutableState.value.copy(
            isScanning = listeners.isNotEmpty(),
            errorMessage = errorMessage ?: mutableState.value.errorMessage,
        )
    }

    private companion object {
        val SERVICE_TYPES = listOf("_ipp._tcp", "_ipps._tcp")
    }
}
