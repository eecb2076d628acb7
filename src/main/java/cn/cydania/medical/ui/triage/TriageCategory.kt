/*
 * Pairs a triage protocol with an icon value, reading title and subtitle from the protocol on each
 * access.
 */
package cn.cydania.medical.ui.triage

data class TriageCategory(
    val protocol: TriageDiagnosisProtocol,
    val icon: Int
) {
    val title: String get() = protocol.title
    val subtitle: String get() = protocol.subtitle
}
