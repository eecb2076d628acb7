// Stand-in for the app's medical API (base URL http://127.0.0.1:18080/v3) and its static article
// pages (/static/...). The account and device-status endpoints are the licence server: they always
// refuse. Login is a plain sign-in stand-in; the inquiry chat and the diagnosis report are plain
// stand-ins that compute their answer from the request. Settings, version, update file,
// prescription search and article pages come from the files in stubs/data/.
package cn.cydania.medical.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.basic
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.readRemaining
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun Application.medicalApi() {
    // Every /v3 call of the app carries Basic auth; only its presence is checked.
    install(Authentication) { basic { validate { UserIdPrincipal(it.name) } } }
    routing {
        get("/static/{path}/{file}") {
            call.respondData(dataFile("static", call.parameters["path"], call.parameters["file"]))
        }
        authenticate {
            route("/v3") {
                get("/app/{merchant}") { call.refuseLicence() }
                put("/app/{merchant}/device/status") { call.refuseLicence() }
                get("/app/{merchant}/settings") {
                    call.respondData(dataFile("app", call.parameters["merchant"], "settings.json"))
                }
                get("/app/{merchant}/version/{buildType}/{androidId}") {
                    val file = dataFile("app", call.parameters["merchant"], "version.json")
                        ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                    val version = Json.parseToJsonElement(file.readText()).jsonObject
                    val origin = "http://" + call.request.headers[HttpHeaders.Host]
                    call.respondText(buildJsonObject {
                        put("versionCode", version.getValue("versionCode"))
                        put("versionName", version.getValue("versionName"))
                        put("url", "$origin/v3/files/${version.getValue("file").jsonPrimitive.content}")
                        put("description", version.getValue("description"))
                    }.toString(), ContentType.Application.Json)
                }
                get("/files/{file}") { call.respondData(dataFile("files", call.parameters["file"])) }
                post("/app/{merchant}/auth") {
                    val form = call.parts()
                    val accounts = dataFile("app", call.parameters["merchant"], "accounts.json")
                        ?.let { Json.parseToJsonElement(it.readText()).jsonObject }.orEmpty()
                    val password = accounts[form.text("username")]?.jsonPrimitive?.content
                    if (password != null && password == form.text("password")) {
                        call.respondText("""{"message":"ok"}""", ContentType.Application.Json)
                    } else {
                        // No body: the JVM's HttpURLConnection drops a 401's body on a POST, and the app reads the status only.
                        call.respond(HttpStatusCode.Unauthorized)
                    }
                }
                post("/inquiry/{sessionId}/stream") { call.streamInquiry() }
                get("/prescription/sss") {
                    val count = call.request.queryParameters["count"]?.toIntOrNull() ?: 5
                    val found = searchPrescriptions(call.request.queryParameters["search"].orEmpty(), count)
                    call.respondText(JsonArray(found.map(::JsonPrimitive)).toString(), ContentType.Application.Json)
                }
                post("/inspection/{merchant}/report/{endpointPath...}") { call.report() }
            }
        }
    }
}

private suspend fun ApplicationCall.refuseLicence() = respondText(
    """{"message":"授权服务器拒绝：商户 ${parameters["merchant"]} 的此设备未获授权"}""",
    ContentType.Application.Json,
    HttpStatusCode.Forbidden,
)

// A file under stubs/data, or null when a segment is missing or could leave the folder.
private fun dataFile(vararg segments: String?): File? {
    if (segments.any { it == null || !Regex("[\\w.-]+").matches(it) || it.startsWith(".") }) return null
    return File(dataDir, segments.joinToString("/")).takeIf(File::isFile)
}

private suspend fun ApplicationCall.respondData(file: File?) = when {
    file == null -> respondText("", status = HttpStatusCode.NotFound)
    file.extension == "apk" -> respondFile(file)
    file.extension == "json" -> respondText(file.readText(), ContentType.Application.Json)
    else -> respondText(file.readText(), ContentType.Text.Html)
}

private class Part(val name: String, val value: String?, val fileName: String?, val size: Int)

private fun List<Part>.text(name: String) = firstOrNull { it.name == name }?.value

private suspend fun ApplicationCall.parts(): List<Part> {
    val parts = mutableListOf<Part>()
    receiveMultipart().forEachPart { part ->
        parts += when (part) {
            is PartData.FormItem -> Part(part.name.orEmpty(), part.value, null, part.value.length)
            is PartData.FileItem -> Part(part.name.orEmpty(), null, part.originalFileName,
                part.provider().readRemaining().readByteArray().size)
            else -> Part(part.name.orEmpty(), null, null, 0)
        }
        part.dispose()
    }
    return parts
}

// Plain chat stand-in: answers from the question, the previous reply and the prescription data.
private suspend fun ApplicationCall.streamInquiry() {
    val form = receiveParameters()
    val user = form["user"].orEmpty().trim()
    val previous = form["assistant"]
    val pieces = buildList {
        add("您的问题：$user")
        add("\n问题共 ${user.length} 个字" + (previous?.let { "，上一轮回答 ${it.length} 个字" } ?: "") + "。")
        val related = searchPrescriptions(user, 2)
        if (related.isEmpty()) add("\n方剂资料中没有与问题相关的条目。")
        related.forEach { add("\n相关方剂：$it") }
        add("\n以上由本地替代服务生成，请以医生意见为准。")
    }
    respondTextWriter(ContentType.Text.EventStream) {
        for (piece in pieces) {
            write("data: ${piece.replace("\n", "\\n")}\n\n")
            flush()
            delay(100)
        }
    }
}

// Entries ranked by how many of the query's words, characters pairs and (for one-character
// words) characters they contain; none that contain no part of the query.
internal fun searchPrescriptions(query: String, count: Int): List<String> {
    val keys = query.split(Regex("[\\s\\p{P}]+")).filter(String::isNotEmpty).flatMap { word ->
        if (word.length == 1) listOf(word) else listOf(word) + word.windowed(2)
    }.toSet()
    val entries = File(dataDir, "prescriptions.txt").readLines().map(String::trim).filter(String::isNotEmpty)
    return entries.map { entry -> entry to keys.sumOf { key -> if (key in entry) key.length else 0 } }
        .filter { it.second > 0 }
        .sortedByDescending { it.second }
        .take(count.coerceAtLeast(0))
        .map { it.first }
}

// Plain report stand-in: an HTML page made from the report kind, the fields and the photos sent.
private suspend fun ApplicationCall.report() {
    val kind = parameters.getAll("endpointPath").orEmpty().joinToString("/")
    val parts = parts()
    fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val html = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>诊断报告</title></head><body>")
        append("<h1>诊断报告（${esc(kind)}）</h1><p>商户 ${esc(parameters["merchant"].orEmpty())}，会话 ")
        append(esc(parts.text("session").orEmpty())).append("</p><h2>资料</h2><ul>")
        parts.filter { it.value != null && it.name != "session" }
            .forEach { append("<li>${esc(it.name)}：${esc(it.value!!)}</li>") }
        append("</ul><h2>照片</h2><ul>")
        parts.filter { it.value == null }
            .forEach { append("<li>${esc(it.name)}（${esc(it.fileName.orEmpty())}）：${it.size} 字节</li>") }
        append("</ul><p>本报告由本地替代服务根据请求生成，不是诊断结论。</p></body></html>")
    }
    respondText(html, ContentType.Text.Html)
}
