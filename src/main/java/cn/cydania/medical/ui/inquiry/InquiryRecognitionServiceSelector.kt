/*
 * Picks a speech recognition service, considering only candidates that have both the record-audio
 * and the bind permission granted.
 */
package cn.cydania.medical.ui.inquiry

internal fun selectRecognitionService(
    candidates: List<RecognitionServiceCandidate>,
    defaultPackageName: String? = null,
    preferredService: String? = null,
): RecognitionServiceCandidate? {
    val usable = candidates.filter { it.isUsable() }
    // Priority is a match for the preferred component, then a candidate from the default package,
    // then the first usable one. The result is null when no candidate is usable.
    return usable.firstOrNull { it.matchesComponent(preferredService) }
        ?: usable.firstOrNull { it.packageName == defaultPackageName }
        ?: usable.firstOrNull()
}

private fun RecognitionServiceCandidate.isUsable(): Boolean =
    recordAudioGranted && bindPermissionGranted

// Matches a "package/class" component string; a class starting with '.' is relative to the package.
private fun RecognitionServiceCandidate.matchesComponent(component: String?): Boolean {
    if (component == null) return false
    val separator = component.indexOf('/')
    // Rejects a string with no slash, an empty package such as "/X", or an empty class such as
    // "pkg/". Only the first slash splits the string.
    if (separator <= 0 || separator == component.lastIndex) return false
    val expectedPackage = component.substring(0, separator)
    val classValue = component.substring(separator + 1)
    // For example, "com.x/.Svc" expects package com.x and class com.x.Svc.
    val expectedClass = if (classValue.startsWith('.')) expectedPackage + classValue else classValue
    return packageName == expectedPackage && className == expectedClass
}
