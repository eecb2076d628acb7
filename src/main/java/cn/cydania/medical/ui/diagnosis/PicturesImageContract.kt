package cn.cydania.medical.ui.diagnosis

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Opens the system document picker for the given MIME types, starting in the shared Pictures
 * folder; the result is the chosen picture's uri, or null when the picker is cancelled.
 */
internal class PicturesImageContract : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures"),
        )
}
