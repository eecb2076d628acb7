/*
 * Turns captured diagnosis steps and their photo URIs into a DiagnosisReportRequest, and builds
 * the URL that request is addressed to. diagnosisReportRequest first checks the age group, then
 * calls buildDiagnosisReportRequest, and then adds the group field to the result. The builder
 * matches the step list exactly against fixed shapes: comprehensive first, then a specialty
 * report, then the plain palate, hemorrhoid and tongue-symptom shapes. A null result means the
 * inputs fit no shape. diagnosisReportEndpoint stands apart from the builders; it only joins a
 * base URL, the merchant segment and a request's endpointPath.
 */
@file:JvmName("DiagnosisReportLoaderKt")

package cn.cydania.medical.ui.diagnosis

/**
 * Merchant segment placed in every URL built by diagnosisReportEndpoint.
 */
val MEDICAL_API_MERCHANT = "demo"

/**
 * Exact step order the VASCULATURE report needs, because its photos are read by position; for
 * example, uris[2] is taken as the face photo.
 */
private val VASCULATURE_STEPS = listOf(
    DiagnosisStep.TONGUE,
    DiagnosisStep.TONGUE_BOTTOM,
    DiagnosisStep.FACE,
    DiagnosisStep.LEFT_EAR,
    DiagnosisStep.RIGHT_EAR,
)

private val TONGUE_FRONT_BACK_STEPS = listOf(DiagnosisStep.TONGUE, DiagnosisStep.TONGUE_BOTTOM)

/**
 * Groups accepted by the LIP report. Every DiagnosisAgeGroup label is in this set, so a valid
 * ageGroup passed down as lipGroup always qualifies.
 */
private val LIP_DIAGNOSIS_GROUPS = setOf("", "", "", "") +
    DiagnosisAgeGroup.entries.map { it.label }

/**
 * Joins the parts with fixed separators: base "base" and path "lung" give
 * "base/inspection/demo/report/lung".
 */
fun diagnosisReportEndpoint(apiBaseUrl: String, endpointPath: String): String =
    "${apiBaseUrl.trimEnd(*charArrayOf())}/inspection/$MEDICAL_API_MERCHANT/report/${endpointPath.trimStart(*charArrayOf())}"

fun diagnosisReportRequest(
    steps: List<DiagnosisStep>,
    photoUris: List<String?>,
    symptomGender: DiagnosisGender? = null,
    specialtyReport: SpecialtyDiagnosisReport? = null,
    comprehensiveGender: DiagnosisGender? = null,
    lipGroup: String? = null,
    ageGroup: String? = null,
): DiagnosisReportRequest? {
    // Rejects an ageGroup that matches no DiagnosisAgeGroup label before anything is built; a null
    // ageGroup skips this check.
    ageGroup?.takeIf { label -> DiagnosisAgeGroup.entries.none { it.label == label } }?.let { return null }
    // ageGroup takes precedence over lipGroup as the group given to the builder, so the LIP branch
    // sees the age label whenever one is set.
    val request = buildDiagnosisReportRequest(
        steps,
        photoUris,
        symptomGender,
        specialtyReport,
        comprehensiveGender,
        ageGroup ?: lipGroup,
    ) ?: return null
    // Adds the group field to whichever request was built, not only to LIP requests. For LIP it
    // overwrites the same key with the same value, because the builder was also given ageGroup.
    return ageGroup?.let { request.copy(fields = request.fields + ("group" to it)) } ?: request
}

private fun buildDiagnosisReportRequest(
    steps: List<DiagnosisStep>,
    photoUris: List<String?>,
    symptomGender: DiagnosisGender?,
    specialtyReport: SpecialtyDiagnosisReport?,
    comprehensiveGender: DiagnosisGender?,
    lipGroup: String?,
): DiagnosisReportRequest? {
    // Every step needs a photo; a single null URI or a count mismatch fails the whole request
    // instead of dropping that step.
    if (photoUris.size != steps.size || photoUris.any { it == null }) return null
    val uris = photoUris.filterNotNull()
    if (comprehensiveGender != null) {
        // Comprehensive requires all steps in declaration order, which is what makes indexing each
        // photo by its step's ordinal below valid.
        if (steps != DiagnosisStep.entries) return null
        return DiagnosisReportRequest(
            endpointPath = "comprehensive/${comprehensiveGender.apiValue}",
            photos = listOf(
                DiagnosisReportPhoto("face", "face.jpg", uris[DiagnosisStep.FACE.ordinal]),
                DiagnosisReportPhoto("front", "tongue-front.jpg", uris[DiagnosisStep.TONGUE.ordinal]),
                DiagnosisReportPhoto("palate", "palate.jpg", uris[DiagnosisStep.PALATE.ordinal]),
                DiagnosisReportPhoto("back", "tongue-back.jpg", uris[DiagnosisStep.TONGUE_BOTTOM.ordinal]),
                DiagnosisReportPhoto("upperlip", "upper-lip.jpg", uris[DiagnosisStep.UPPER_LIP.ordinal]),
                DiagnosisReportPhoto("lowerlip", "lower-lip.jpg", uris[DiagnosisStep.LOWER_LIP.ordinal]),
                DiagnosisReportPhoto("leftear", "left-ear.jpg", uris[DiagnosisStep.LEFT_EAR.ordinal]),
                DiagnosisReportPhoto("rightear", "right-ear.jpg", uris[DiagnosisStep.RIGHT_EAR.ordinal]),
            ),
        )
    }
    // Once a specialty is given, the result is returned here even when the steps don't match its
    // shape. A mismatch yields null rather than falling through to the plain shapes below.
    specialtyReport?.let { report ->
        return when (report) {
        SpecialtyDiagnosisReport.GYNECOLOGY,
        SpecialtyDiagnosisReport.GENITOURINARY,
        -> steps.takeIf { it == TONGUE_FRONT_BACK_STEPS }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(
                    DiagnosisReportPhoto("front", "body-front.jpg", uris[0]),
                    DiagnosisReportPhoto("back", "body-back.jpg", uris[1]),
                ),
            )
        }

        SpecialtyDiagnosisReport.LUNG -> steps.takeIf { it == listOf(DiagnosisStep.TONGUE_BOTTOM) }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(DiagnosisReportPhoto("back", "chest-back.jpg", uris[0])),
            )
        }

        SpecialtyDiagnosisReport.VASCULATURE -> steps.takeIf { it == VASCULATURE_STEPS }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(
                    DiagnosisReportPhoto("front", "tongue-front.jpg", uris[0]),
                    DiagnosisReportPhoto("back", "tongue-back.jpg", uris[1]),
                    DiagnosisReportPhoto("face", "face.jpg", uris[2]),
                    DiagnosisReportPhoto("leftear", "left-ear.jpg", uris[3]),
                    DiagnosisReportPhoto("rightear", "right-ear.jpg", uris[4]),
                ),
            )
        }

        SpecialtyDiagnosisReport.HYPERTENSION,
        SpecialtyDiagnosisReport.DEPRESSION,
        -> steps.takeIf { it == TONGUE_FRONT_BACK_STEPS }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(
                    DiagnosisReportPhoto("front", "tongue-front.jpg", uris[0]),
                    DiagnosisReportPhoto("back", "tongue-back.jpg", uris[1]),
                ),
            )
        }

        SpecialtyDiagnosisReport.HYPERLIPIDEMIA -> steps.takeIf { it == listOf(DiagnosisStep.PALATE) }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(DiagnosisReportPhoto("palate", "palate.jpg", uris[0])),
            )
        }

        // A null lipGroup fails the set membership test, so requireNotNull below cannot throw.
        SpecialtyDiagnosisReport.LIP -> steps.takeIf {
            it == listOf(DiagnosisStep.LOWER_LIP) && lipGroup in LIP_DIAGNOSIS_GROUPS
        }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(DiagnosisReportPhoto("files", "lower-lip.jpg", uris[0])),
                fields = mapOf("group" to requireNotNull(lipGroup)),
            )
        }

        SpecialtyDiagnosisReport.HEMORRHOIDS -> steps.takeIf {
            it == listOf(DiagnosisStep.TONGUE_BOTTOM, DiagnosisStep.UPPER_LIP)
        }?.let {
            DiagnosisReportRequest(
                endpointPath = report.endpointPath,
                photos = listOf(
                    DiagnosisReportPhoto("back", "tongue-back.jpg", uris[0]),
                    DiagnosisReportPhoto("upperlip", "upper-lip.jpg", uris[1]),
                ),
            )
        }
        }
    }
    // Without a specialty, a lone PALATE step maps to the same hyperlipidemia endpoint and photo
    // as the HYPERLIPIDEMIA specialty branch.
    if (steps == listOf(DiagnosisStep.PALATE)) {
        return DiagnosisReportRequest(
            endpointPath = "hyperlipidemia",
            photos = listOf(DiagnosisReportPhoto("palate", "palate.jpg", uris[0])),
        )
    }
    // Same shape and photos as the HEMORRHOIDS specialty branch, reached here when no specialty is
    // given.
    if (steps == listOf(DiagnosisStep.TONGUE_BOTTOM, DiagnosisStep.UPPER_LIP)) {
        return DiagnosisReportRequest(
            endpointPath = "hemorrhoids",
            photos = listOf(
                DiagnosisReportPhoto("back", "tongue-back.jpg", uris[0]),
                DiagnosisReportPhoto("upperlip", "upper-lip.jpg", uris[1]),
            ),
        )
    }
    // A lone TONGUE step also needs symptomGender, which picks the symptoms/<apiValue> endpoint;
    // any other shape falls to null.
    return if (steps == listOf(DiagnosisStep.TONGUE) && symptomGender != null) {
        DiagnosisReportRequest(
            endpointPath = "symptoms/${symptomGender.apiValue}",
            photos = listOf(DiagnosisReportPhoto("front", "tongue-front.jpg", uris[0])),
        )
    } else {
        null
    }
}
