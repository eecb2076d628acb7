/*
 * Drives an in-app upgrade: it builds the version endpoint, parses the JSON reply with regexes,
 * hands the APK URL to the system DownloadManager, polls that download and launches the package
 * installer. The Long id from enqueueAuthenticatedApkDownload is the key that queryApkDownload and
 * installDownloadedApk read back. When the unknown-sources grant is missing, install opens
 * settings instead, and shouldRetryInstallAfterResume decides whether to call install again once
 * the screen resumes.
 */
package cn.cydania.medical

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.util.Base64

internal fun appVersionEndpoint(
    apiBaseUrl: String,
    merchant: String,
    buildType: String,
    androidId: String,
): String {
    val base = apiBaseUrl.trimEnd('/').let { configured ->
        if (configured.endsWith("/v3")) configured else "$configured/v3"
    }
    return "$base/app/$merchant/version/$buildType/$androidId"
}

// Lenient regex-based extraction; yields null when no numeric version code is present.
internal fun parseAppVersionResponse(json: String): AppVersionInfo? {
    return runCatching {
        // The first versionCode or version_code key followed by digits wins; a missing value, a
        // non-digit value or one too large for Int makes the whole function return null.
        val versionCode = Regex("\\\"(?:versionCode|version_code)\\\"\\s*:\\s*(\\d+)")
            .find(json)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?: return null
        AppVersionInfo(
            versionCode = versionCode,
            versionName = stringField(json, "versionName", "version_name"),
            downloadUrl = stringField(json, "url", "downloadUrl", "download_url", "download", "apkUrl", "appUrl")
                ?.replace("\\/", "/")
                ?.takeIf { it.startsWith("http://") || it.startsWith("https://") },
            description = stringField(json, "description", "releaseNotes"),
        )
    }.getOrNull()
}

/**
 * Names are tried in the given order and the first one with a quoted value wins; the captured
 * value ends at the first quote, so an escaped quote cuts it short.
 */
private fun stringField(json: String, vararg names: String): String? {
    return names.asSequence().mapNotNull { name ->
        Regex("\\\"$name\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").find(json)?.groupValues?.getOrNull(1)
    }.firstOrNull()
}

internal fun enqueueAuthenticatedApkDownload(context: Context, url: String): Long {
    val uri = Uri.parse(url)
    val api = Uri.parse(BuildConfig.MEDICAL_API_BASE_URL)
    val request = DownloadManager.Request(uri)
        .setTitle("应用升级")
        .setDescription("正在下载新版本")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "medical-update.apk")
    // The credentials go only to the API's own scheme, host and port, not to whatever host or
    // plain http the version response names.
    if (uri.scheme == api.scheme && uri.host.equals(api.host, ignoreCase = true) && uri.port == api.port) {
        request.addRequestHeader("Authorization", basicAuthHeader("admin", "YOUR_PASSWORD"))
    }
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    return manager.enqueue(request)
}

internal fun queryApkDownload(context: Context, id: Long): ApkDownloadProgress {
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    return manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
        if (!cursor.moveToFirst()) {
            // A missing row, such as an unknown or removed id, is reported as finished so that a
            // polling caller stops.
            return@use ApkDownloadProgress(0f, 0, finished = true, message = "下载任务不存在")
        }
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        // An unknown or zero total gives 0; for example, 512 of 2048 bytes gives 0.25, which is
        // shown as 25 percent.
        val progress = if (total > 0) (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> ApkDownloadProgress(1f, 100, true, "下载完成，请安装新版本")
            DownloadManager.STATUS_FAILED -> ApkDownloadProgress(progress, (progress * 100).toInt(), true, "下载失败")
            else -> ApkDownloadProgress(progress, (progress * 100).toInt(), false, "")
        }
    }
}

internal fun installDownloadedApk(context: Context, id: Long): ApkInstallLaunchResult {
    val permissionNeeded = needsUnknownSourcesPermission(
        sdkInt = Build.VERSION.SDK_INT,
        canRequestInstalls = context.packageManager.canRequestPackageInstalls(),
    )
    if (permissionNeeded) {
        val settingsIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the settings screen cannot be started, FAILED is returned instead of throwing.
        return runCatching {
            context.startActivity(settingsIntent)
            ApkInstallLaunchResult.PERMISSION_REQUIRED
        }.getOrDefault(ApkInstallLaunchResult.FAILED)
    }

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // This is null when the id has no downloaded file to hand to the installer.
    val apkUri = manager.getUriForDownloadedFile(id) ?: return ApkInstallLaunchResult.FILE_UNAVAILABLE
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The read-URI grant above lets the installer open the content URI; a failed launch maps to
    // FAILED.
    return runCatching {
        context.startActivity(intent)
        ApkInstallLaunchResult.STARTED
    }.getOrDefault(ApkInstallLaunchResult.FAILED)
}

internal fun basicAuthHeader(username: String, password: String): String {
    val token = Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
    return "Basic $token"
}
internal fun needsUnknownSourcesPermission(sdkInt: Int, canRequestInstalls: Boolean): Boolean {
    // Below Android O the per-app grant is not consulted, so false is returned whatever
    // canRequestInstalls says.
    return sdkInt >= Build.VERSION_CODES.O && !canRequestInstalls
}

internal fun requiresUpgrade(serverVersionCode: Int, localVersionCode: Int): Boolean {
    return serverVersionCode > localVersionCode
}

internal fun shouldRetryInstallAfterResume(
    pendingPermission: Boolean,
    downloadFinished: Boolean,
    canRequestInstalls: Boolean,
): Boolean = pendingPermission && downloadFinished && canRequestInstalls
