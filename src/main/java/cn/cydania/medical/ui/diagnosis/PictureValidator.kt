package cn.cydania.medical.ui.diagnosis

internal interface PictureValidator {
    suspend fun validate(uri: String, step: DiagnosisStep): PhotoValidation
}
