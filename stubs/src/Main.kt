// Starts the local stand-ins for the app's outside servers, on 127.0.0.1 only: the medical API
// (MedicalApiStub.kt) and DashScope's WebSocket (DashScopeStub.kt). Ports come from the system
// properties stubs.medical.port / stubs.dashscope.port or the env STUBS_MEDICAL_PORT /
// STUBS_DASHSCOPE_PORT; data files from stubs.data / STUBS_DATA (default stubs/data).
package cn.cydania.medical.stubs

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.io.File

internal val dataDir = File(setting("stubs.data") ?: "stubs/data")

private fun setting(name: String): String? =
    System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_'))

fun main() {
    val medical = setting("stubs.medical.port")?.toInt() ?: 18080
    val dashScope = setting("stubs.dashscope.port")?.toInt() ?: 18081
    embeddedServer(CIO, port = medical, host = "127.0.0.1") { medicalApi() }.start()
    println("medical API stand-in: http://127.0.0.1:$medical/v3 (data ${dataDir.absolutePath})")
    println("DashScope stand-in: ws://127.0.0.1:$dashScope/api-ws/v1/inference")
    embeddedServer(CIO, port = dashScope, host = "127.0.0.1") { dashScope() }.start(wait = true)
}
