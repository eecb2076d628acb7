/*
 * The two diagnosis destinations a flow can move between: capture and review.
 */
package cn.cydania.medical.ui.diagnosis

enum class DiagnosisDestination { CAPTURE, REVIEW }
