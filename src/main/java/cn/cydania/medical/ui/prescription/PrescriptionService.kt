/*
 * Abstraction for prescription search returning result lines for a query.
 */
package cn.cydania.medical.ui.prescription

interface PrescriptionService {
    suspend fun search(search: String, count: Int): List<String>
}
