/*
 * Lets the user browse a persisted read grant on the device's Pictures folder and pick one image
 * from it. The tree URI stored in shared preferences is kept only while a persisted read
 * permission still covers it. When no tree remains, an effect opens the system folder picker, and
 * a checked result is persisted and becomes the root of a breadcrumb path. Each change of tree,
 * current folder or reload counter lists the folder again on the IO dispatcher through
 * readPicturesDirectory. Back steps up one folder or cancels at the root, and each resume
 * re-checks the grant and reloads.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One child of a granted Pictures tree, as the documents provider lists it. */
internal data class PicturesDocument(val id: String, val name: String, val mimeType: String) {
    /**
     * Only an exact match with the provider's directory MIME type counts, so an entry whose MIME
     * type was null and became empty is neither a folder nor an image.
     */
    val isDirectory: Boolean get() = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
}

/** The stored tree, kept only while one of the persisted read grants is for exactly that tree. */
internal fun authorizedPicturesTree(tree: String?, persistedReadUris: List<String>): String? =
    tree?.takeIf { it in persistedReadUris }

/** Lists the folders and pictures directly inside [documentId], folders first, each by name. */
internal fun readPicturesDirectory(resolver: ContentResolver, treeUri: Uri, documentId: String): List<PicturesDocument> {
    // The children URI is built relative to the granted tree, so the tree grant authorizes the
    // query; documentId must lie inside treeUri.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
    )
    val result = mutableListOf<PicturesDocument>()
    // If the provider returns no cursor, the loop is skipped and an empty list comes back instead
    // of an error; use closes the cursor even when reading throws.
    resolver.query(children, projection, null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
            // Columns are read by position, so indices 0 to 2 must follow the projection order
            // above; a null name or MIME type becomes an empty string.
            result += PicturesDocument(cursor.getString(0), cursor.getString(1).orEmpty(), cursor.getString(2).orEmpty())
        }
    }
    // In the sort, false orders before true, so folders come first, then names ignoring case:
    // "b.jpg", "Album", "a.png" become Album, a.png, b.jpg.
    return result.filter { it.isDirectory || it.mimeType.startsWith("image/") }
        .sortedWith(compareBy<PicturesDocument>({ !it.isDirectory }, { it.name.lowercase() }))
}

/**
 * Shows the picker or the grid and hands a tapped picture to onSelect; onCancel runs on back at
 * the root, on the extra cancel button and when the picker is dismissed.
 */
@Composable
internal fun PicturesDirectoryScreen(
    onCancel: () -> Unit,
    onSelect: (PicturesImage) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val preferences = remember(context) {
        context.getSharedPreferences("pictures_directory", Context.MODE_PRIVATE)
    }

    // Keeps the stored tree only while a persisted read permission still covers it.
    fun ContentResolver.authorizedTree(tree: String?): String? =
        authorizedPicturesTree(
            tree,
            persistedUriPermissions.filter { it.isReadPermission }.map { it.uri.toString() }
        )

    var savedTree by rememberSaveable { mutableStateOf(resolver.authorizedTree(preferences.getString("tree", null))) }
    var needsPicker by rememberSaveable { mutableStateOf(false) }
    val saved = remember(savedTree) { savedTree?.let(Uri::parse) }
    val root = remember(saved) { saved?.let(DocumentsContract::getTreeDocumentId) }
    // Keyed by root, so a new tree resets navigation to a single "Pictures" entry, and no tree
    // gives an empty path.
    var path by remember(root) {
        mutableStateOf(listOfNotNull(root?.let { PicturesDocument(it, "Pictures", DocumentsContract.Document.MIME_TYPE_DIR) }))
    }
    var entries by remember { mutableStateOf<List<PicturesDocument>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented to force the listing effect to run again while the folder and tree stay the
    // same.
    var reload by remember { mutableIntStateOf(0) }
    val current = path.lastOrNull()
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycleOwner, savedTree) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A revoked grant clears the tree and the pending flag so the picker opens again;
                // the reload then lists the current folder, which can pick up files added while
                // the app was away.
                savedTree?.let { if (resolver.authorizedTree(it) == null) { savedTree = null; needsPicker = false } }
                reload += 1
            }
        }
        lifecycleOwner.addObserver(observer)
        onDispose { lifecycleOwner.removeObserver(observer) }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) {
            // A null result means the picker was dismissed, so the whole screen is cancelled
            // rather than left without a tree.
            onCancel()
        } else {
            try {
                // Only an external storage tree whose document id after the first colon is exactly
                // Pictures passes: "primary:Pictures" is accepted, "primary:Pictures/Camera"
                // throws and its message is shown as the error.
                require(uri.authority == "com.android.externalstorage.documents" &&
                    DocumentsContract.getTreeDocumentId(uri).substringAfter(':') == "Pictures") {
                    "请选择存储中的 Pictures 文件夹，不要选择其子目录"
                }
                // The grant is taken before the URI is saved, so the authorizedTree check finds it
                // on the next start.
                resolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                preferences.edit().putString("tree", uri.toString()).apply()
                savedTree = uri.toString()
                needsPicker = false
                val id = DocumentsContract.getTreeDocumentId(uri)
                path = listOf(PicturesDocument(id, "Pictures", DocumentsContract.Document.MIME_TYPE_DIR))
                error = null
                // Forces a listing even when the same tree was chosen again and no effect key
                // changed.
                reload += 1
            } catch (e: Exception) {
                error = e.message ?: "目录授权失败，请重试"
                // Reset so the savedTree effect opens the picker again for another choice.
                needsPicker = false
            }
        }
    }
    // Sets the pending flag before launching so the picker is not opened twice; the picker starts
    // at the current tree, or at the primary Pictures document when there is none.
    val choose: () -> Unit = {
        try {
            needsPicker = true
            error = null
            picker.launch(
                saved ?: DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Pictures"
                )
            )
        } catch (e: Exception) {
            // The pending flag stays true here, so the picker is not retried automatically after a
            // launch failure.
            error = "无法打开系统目录授权界面，请检查设备文件管理器"
        }
    }
    LaunchedEffect(savedTree, needsPicker) {
        if (savedTree == null && !needsPicker) choose()
    }
    LaunchedEffect(saved, current?.id, reload) {
        entries = emptyList()
        val tree = saved
        val id = current?.id
        // With no tree or folder the list stays empty and the status line shows the authorization
        // prompt.
        if (tree == null || id == null) return@LaunchedEffect
        loading = true
        error = null
        try {
            entries = withContext(Dispatchers.IO) {
                readPicturesDirectory(resolver, tree, id)
            }
        } catch (failure: CancellationException) {
            // Rethrown so that a restarted or disposed effect stops instead of being reported as a
            // read error.
            throw failure
        } catch (failure: SecurityException) {
            preferences.edit().remove("tree").apply()
            needsPicker = false
            savedTree = null
        } catch (failure: Exception) {
            error = "无法读取目录，请重新授权 Pictures 文件夹"
        } finally {
            loading = false
        }
    }
    BackHandler {
        if (path.size > 1) path = path.dropLast(1) else onCancel()
    }

    Column(modifier.fillMaxSize().background(Color(0xFFF8F3E8)).medicalScreenInsets().testTag("pictures_gallery")) {
        MedicalTopAppBar(
            title = if (path.size > 1) current?.name.orEmpty() else "选择照片",
            onBackClick = { if (path.size > 1) path = path.dropLast(1) else onCancel() },
            backDescription = if (path.size > 1) "返回上一级文件夹" else "取消选择图片",
            leadingText = if (path.size > 1) "返回" else "取消"
        ) {
            if (path.size > 1) {
                TextButton(onClick = onCancel) { Text("取消") }
            }
        }

        when {
            // Branch order decides what shows: loading wins over an error, and an error wins over
            // a missing tree or an empty folder.
            loading -> GalleryStatus("正在读取文件夹…", loading = true)
            error != null -> GalleryStatus(error!!)
            saved == null -> GalleryStatus("请授权 Pictures 文件夹，以浏览其中所有图片和子目录")
            entries.isEmpty() -> GalleryStatus("此文件夹中暂无照片")
            else -> LazyVerticalGrid(
                GridCells.Fixed(3),
                Modifier.weight(1f).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Document ids keep grid items stable across reloads.
                items(entries, key = { it.id }) { item ->
                    if (item.isDirectory) {
                        PicturesFolderTile(PicturesFolder(item.name, item.id)) {
                            path = path + item
                        }
                    } else {
                        // The image URI is built through the tree so the thumbnail and the
                        // selected image are readable under the tree grant.
                        val uri = DocumentsContract.buildDocumentUriUsingTree(saved, item.id).toString()
                        val image = PicturesImage(item.id.hashCode().toLong(), uri, item.name)
                        PicturesThumbnail(image) { onSelect(image) }
                    }
                }
            }
        }
    }
}
