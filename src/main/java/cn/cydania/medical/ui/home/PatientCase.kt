/*
 * Value record of one patient case, compared field by field as strings.
 */
package cn.cydania.medical.ui.home

data class PatientCase(
    val name: String,
    val age: String,
    val content: String,
)
