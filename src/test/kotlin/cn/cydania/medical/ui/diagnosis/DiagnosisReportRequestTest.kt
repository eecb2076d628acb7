/*
 * Checks diagnosisReportRequest, which maps a session's steps and photo URIs to a report endpoint
 * path, photo fields and form fields, or gives null when they do not fit. uris builds one file URI
 * per step from its fileName, in step order, so each expected URI can be written out.
 */
package cn.cydania.medical.ui.diagnosis

import cn.cydania.medical.ui.diagnosis.DiagnosisStep.FACE
import cn.cydania.medical.ui.diagnosis.DiagnosisStep.LOWER_LIP
import cn.cydania.medical.ui.diagnosis.DiagnosisStep.PALATE
import cn.cydania.medical.ui.diagnosis.DiagnosisStep.TONGUE
import cn.cydania.medical.ui.diagnosis.DiagnosisStep.TONGUE_BOTTOM
import cn.cydania.medical.ui.diagnosis.DiagnosisStep.UPPER_LIP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DiagnosisReportRequestTest {
    private fun uris(steps: List<DiagnosisStep>) = steps.map { "file:///photos/${it.fileName}" }

    @Test
    fun genderKindsMapTheWholeSessionOrTheTongue() {
        val all = DiagnosisStep.entries
        // With comprehensiveGender set, all eight steps go to comprehensive/woman, with the age
        // group sent as the form field group.
        val comprehensive = diagnosisReportRequest(all, uris(all), comprehensiveGender = DiagnosisGender.WOMAN, ageGroup = "中年")!!
        assertEquals("comprehensive/woman", comprehensive.endpointPath)
        // Field names follow step order, and each photo keeps its own step's URI: the third,
        // palate, has 03_palate.jpg.
        assertEquals(listOf("face", "front", "palate", "back", "upperlip", "lowerlip", "leftear", "rightear"), comprehensive.photos.map { it.fieldName })
        assertEquals("file:///photos/03_palate.jpg", comprehensive.photos[2].uri)
        assertEquals(mapOf("group" to "中年"), comprehensive.fields)

        // symptomGender with only the tongue step gives symptoms/man and one photo field, front,
        // with a fixed file name instead of the step's.
        val symptoms = diagnosisReportRequest(listOf(TONGUE), uris(listOf(TONGUE)), symptomGender = DiagnosisGender.MAN)!!
        assertEquals("symptoms/man", symptoms.endpointPath)
        assertEquals(listOf(DiagnosisReportPhoto("front", "tongue-front.jpg", uris(listOf(TONGUE))[0])), symptoms.photos)
    }

    @Test
    fun specialtiesPostTheirPathAndPhotos() {
        // Gives the endpoint path and photo field names, or null when no request is built.
        fun path(report: SpecialtyDiagnosisReport, vararg steps: DiagnosisStep) =
            diagnosisReportRequest(steps.toList(), uris(steps.toList()), specialtyReport = report)
                ?.let { it.endpointPath to it.photos.map { photo -> photo.fieldName } }
        // Each specialty posts to its own path, with fields in the order of the steps given:
        // tongue is front, tongue bottom back, palate palate, upper lip upperlip.
        assertEquals("hypertension" to listOf("front", "back"), path(SpecialtyDiagnosisReport.HYPERTENSION, TONGUE, TONGUE_BOTTOM))
        assertEquals("gynecology" to listOf("front", "back"), path(SpecialtyDiagnosisReport.GYNECOLOGY, TONGUE, TONGUE_BOTTOM))
        assertEquals("lung" to listOf("back"), path(SpecialtyDiagnosisReport.LUNG, TONGUE_BOTTOM))
        assertEquals("hyperlipidemia" to listOf("palate"), path(SpecialtyDiagnosisReport.HYPERLIPIDEMIA, PALATE))
        assertEquals("hemorrhoids" to listOf("back", "upperlip"), path(SpecialtyDiagnosisReport.HEMORRHOIDS, TONGUE_BOTTOM, UPPER_LIP))
        assertEquals("vasculature" to listOf("front", "back", "face", "leftear", "rightear"),
            path(SpecialtyDiagnosisReport.VASCULATURE, TONGUE, TONGUE_BOTTOM, FACE, DiagnosisStep.LEFT_EAR, DiagnosisStep.RIGHT_EAR))
        // Steps that do not fit the specialty give no request.
        assertNull(path(SpecialtyDiagnosisReport.LUNG, TONGUE))
    }

    @Test
    fun lipSendsTheAgeGroupAndRefusesUnknownLabelsOrMissingPhotos() {
        val lip = listOf(LOWER_LIP)
        // LIP sends its one photo under the field files and the age group as group.
        val request = diagnosisReportRequest(lip, uris(lip), specialtyReport = SpecialtyDiagnosisReport.LIP, ageGroup = "老年")!!
        assertEquals("lip", request.endpointPath)
        assertEquals(mapOf("group" to "老年"), request.fields)
        assertEquals(listOf("files"), request.photos.map { it.fieldName })
        // An age group outside the known labels gives null.
        assertNull(diagnosisReportRequest(lip, uris(lip), specialtyReport = SpecialtyDiagnosisReport.LIP, ageGroup = "录音"))
        // A missing photo gives null even with a valid lipGroup.
        assertNull(diagnosisReportRequest(lip, listOf(null), specialtyReport = SpecialtyDiagnosisReport.LIP, lipGroup = "老年"))
    }
}
