package cn.cydania.medical.ui.diagnosis

/**
 * Uses fallback when the result succeeded or its exception has no message.
 */
internal fun <T> Result<T>.errorMessage(fallback: String): String = exceptionOrNull()?.message ?: fallback
