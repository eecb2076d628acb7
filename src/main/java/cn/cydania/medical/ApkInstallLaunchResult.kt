/*
 * Possible outcomes of trying to start installing a downloaded update APK.
 */
package cn.cydania.medical

enum class ApkInstallLaunchResult {
    STARTED,
    PERMISSION_REQUIRED,
    FILE_UNAVAILABLE,
    FAILED
}
