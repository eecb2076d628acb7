/*
 * Three camera permission outcomes, keeping PERMANENTLY_DENIED apart from plain DENIED.
 */
package cn.cydania.medical.ui.diagnosis

enum class DiagnosisCameraPermissionStatus { GRANTED, DENIED, PERMANENTLY_DENIED }
