package cn.cydania.medical.ui.diagnosis

/** A LAN printer service discovered through NSD. */
data class LanPrinter(val id: String, val name: String, val serviceType: String)
