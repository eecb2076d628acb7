/*
 * An unchecked exception that carries a message and an optional underlying cause.
 */
package cn.cydania.medical.ui.inquiry

class QwenAsrException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
