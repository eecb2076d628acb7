/*
 * Lets the user pick one image from the device's Pictures folder tree. Once access is granted,
 * loadPicturesImages runs off the main thread and returns one flat list of every image whose
 * MediaStore RELATIVE_PATH starts with Pictures/, newest first. PicturesGalleryContent keeps only
 * the current folder path as state and derives that folder's subfolder tiles and images from the
 * flat list with the pure path helpers, so moving between folders never queries again. The back
 * gesture and the header button both climb one level, and at the root they cancel. Each thumbnail
 * decodes its own downscaled bitmap when its grid cell is composed.
 */
package cn.cydania.medical.ui.diagnosis

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Root folder exposed by the gallery; child folders are discovered from image paths. */
const val PICTURES_ROOT = "Pictures/"

/** A folder under Pictures, shown as a tile that opens [relativePath]. */
internal data class PicturesFolder(val name: String, val relativePath: String)

/** Immediate subfolders of [currentPath], derived from MediaStore image RELATIVE_PATHs. */
internal fun immediatePicturesFolders(
    images: List<PicturesImage>,
    currentPath: String,
): List<PicturesFolder> {
    /**
     * Normalizing lets "Pictures" and "Pictures/" match alike. For currentPath "Pictures/" and
     * image paths "Pictures/", "Pictures/Camera/" and "Pictures/Camera/Trips/", the first is
     * dropped as the folder itself, the other two both cut to "Camera", and distinct leaves one
     * tile whose path is "Pictures/Camera/".
     */
    val parent = normalizedPicturesPath(currentPath)
    return images
        .asSequence()
        .map { it.relativePath }
        .filter { path -> path.startsWith(parent) && path != parent }
        .map { path -> path.removePrefix(parent).substringBefore('/') }
        .filter { it.isNotEmpty() }
        .distinct()
        .sortedBy(String::lowercase)
        .map { name -> PicturesFolder(name = name, relativePath = parent + name + '/') }
        .toList()
}

/** Pictures directly inside [currentPath], excluding pictures in nested folders. */
internal fun imagesInPicturesFolder(
    images: List<PicturesImage>,
    currentPath: String,
): List<PicturesImage> {
    // Both sides are normalized and compared for equality, so an image in "Pictures/Camera/Trips/"
    // does not count as being in "Pictures/Camera/".
    val target = normalizedPicturesPath(currentPath)
    return images.filter { normalizedPicturesPath(it.relativePath) == target }
}

/**
 * Returns the folder one level up, never above the root. "Pictures/Camera/Trips/" gives
 * "Pictures/Camera/", and "Pictures/Camera/" gives "Pictures/".
 */
internal fun parentPicturesPath(currentPath: String): String {
    val current = normalizedPicturesPath(currentPath)
    if (current == PICTURES_ROOT) return PICTURES_ROOT
    // A path with no slash after trimming its suffix, such as "Camera/", falls back to "Pictures".
    // The takeIf check sends any parent outside the root back to the root.
    val parent = current.removeSuffix("/").substringBeforeLast('/', "Pictures") + "/"
    return parent.takeIf { it.startsWith(PICTURES_ROOT) } ?: PICTURES_ROOT
}

/**
 * Trims whitespace, maps a blank path to the root and adds a missing trailing slash. Case and
 * inner slashes are kept as they are.
 */
private fun normalizedPicturesPath(path: String): String =
    path.trim().ifEmpty { PICTURES_ROOT }.let { if (it.endsWith('/')) it else "$it/" }

private val GalleryBackground = Color(0xFFF8F3E8)
private val GalleryGold = Color(0xFFE8B473)
private val GalleryAccent = Color(0xFF984800)
private val GalleryInk = Color(0xFF1A2625)

/**
 * API 34 and later also request the partial, user-selected media permission. API 33 requests only
 * the media-images permission. Older levels use the legacy storage read permission.
 */
internal fun picturesReadPermissionsForSdk(sdkInt: Int): List<String> = when {
    sdkInt >= 34 -> listOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
    )
    sdkInt >= 33 -> listOf(Manifest.permission.READ_MEDIA_IMAGES)
    else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

@Composable
internal fun PicturesGalleryScreen(
    accessGranted: Boolean,
    onRequestAccess: () -> Unit,
    onOpenSettings: () -> Unit,
    onCancel: () -> Unit,
    onSelect: (PicturesImage) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without access, this branch returns before any query or navigation state is created. It
    // installs its own back handler, which cancels.
    if (!accessGranted) {
        BackHandler(onBack = onCancel)
        PicturesPermissionContent(onRequestAccess, onOpenSettings, onCancel, modifier)
        return
    }

    val resolver = LocalContext.current.contentResolver
    // Null means the query has not finished yet. An empty list means it finished and found
    // nothing, or it failed.
    val images = remember { mutableStateOf<List<PicturesImage>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the resolver, so the query runs once per resolver instance and is cancelled if the
    // screen leaves composition.
    LaunchedEffect(resolver) {
        val result = withContext(Dispatchers.IO) {
            runCatching { loadPicturesImages(resolver) }
        }
        // On failure the list becomes empty so the loading state ends, and the error below decides
        // which status is shown.
        images.value = result.getOrDefault(emptyList())
        // Non-null for any failure, also one whose exception carries no message.
        error.value = result.exceptionOrNull()?.let { it.message.orEmpty() }
    }
    PicturesGalleryContent(
        images = images.value ?: emptyList(),
        loading = images.value == null,
        errorMessage = error.value,
        onCancel = onCancel,
        onSelect = onSelect,
        modifier = modifier,
    )
}

@Composable
internal fun PicturesGalleryContent(
    images: List<PicturesImage>,
    loading: Boolean,
    onCancel: () -> Unit,
    onSelect: (PicturesImage) -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
) {
    // Starts at the root and is the only navigation state. Folder tiles and goBack both write it.
    val currentPath = remember { mutableStateOf(PICTURES_ROOT) }
    // Recomputed only when the image list or the current path changes, not on every recomposition.
    val folders = remember(images, currentPath.value) {
        immediatePicturesFolders(images, currentPath.value)
    }
    val pictures = remember(images, currentPath.value) {
        imagesInPicturesFolder(images, currentPath.value)
    }
    val atRoot = currentPath.value == PICTURES_ROOT
    // atRoot is read when this lambda is built. Every path change recomposes, so the lambda always
    // sees the current level.
    val goBack: () -> Unit = {
        if (atRoot) onCancel() else currentPath.value = parentPicturesPath(currentPath.value)
    }
    BackHandler(onBack = goBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(GalleryBackground)
            .medicalScreenInsets()
            .testTag("pictures_gallery"),
    ) {
        PicturesGalleryHeader(
            title = if (atRoot) {
                "选择照片"
            } else {
                // Shows only the last segment, so "Pictures/Camera/Trips/" is titled "Trips".
                currentPath.value.removeSuffix("/").substringAfterLast('/')
            },
            leadingText = if (atRoot) "取消" else "返回",
            leadingDescription = if (atRoot) "取消选择图片" else "返回上一级文件夹",
            onLeadingClick = goBack,
        )
        // Loading takes precedence over an error, and an error over an empty folder. Only whether
        // an error exists matters here, because the status text is fixed.
        when {
            loading -> GalleryStatus("正在读取 Pictures…", loading = true)
            errorMessage != null -> GalleryStatus("读取照片失败，请检查照片权限")
            folders.isEmpty() && pictures.isEmpty() -> GalleryStatus("此文件夹中暂无照片")
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Folder tiles come before images in the same grid. The "folder:" and "image:"
                // prefixes keep the two key sets from colliding, since lazy grid keys must be
                // unique across all items.
                items(
                    items = folders,
                    key = { "folder:${it.relativePath}" },
                ) { folder ->
                    PicturesFolderTile(folder) { currentPath.value = folder.relativePath }
                }
                // Choosing an image hands it to onSelect. Leaving the gallery is left to the
                // caller.
                items(
                    items = pictures,
                    key = { "image:${it.id}" },
                ) { image ->
                    PicturesThumbnail(image) { onSelect(image) }
                }
            }
        }
    }
}

/**
 * The defaults are the root-level labels, which the permission screen relies on by passing only
 * the click handler.
 */
@Composable
private fun PicturesGalleryHeader(
    title: String = "选择照片",
    leadingText: String = "取消",
    leadingDescription: String = "取消选择图片",
    onLeadingClick: () -> Unit,
) {
    MedicalTopAppBar(
        title = title,
        onBackClick = onLeadingClick,
        backDescription = leadingDescription,
        leadingText = leadingText,
    )
}

@Composable
private fun PicturesPermissionContent(
    onRequestAccess: () -> Unit,
    onOpenSettings: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier.fillMaxSize().background(GalleryBackground).medicalScreenInsets()) {
        // Uses the header defaults, so this screen always shows the cancel label and cancels on
        // tap.
        PicturesGalleryHeader(onLeadingClick = onCancel)
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "需要照片访问权限，才能显示 Pictures 中的图片",
                color = GalleryInk,
                fontSize = 18.sp,
            )
            GalleryActionButton("允许访问照片", onRequestAccess)
            GalleryActionButton("前往系统设置", onOpenSettings)
        }
    }
}

@Composable
internal fun PicturesFolderTile(folder: PicturesFolder, onClick: () -> Unit) {
    // The accessibility description and the test tag both come from the folder, and the tag uses
    // the full relative path so equal names in different parents stay distinct.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF0E1C7))
            .semantics { contentDescription = "文件夹 ${folder.name}" }
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("pictures_gallery_folder_${folder.relativePath}")
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Draws a folder icon in two layers. A tab spans 46% of the width from 8% in and 34% of
        // the height. The body then fills the full width from 20% down and covers the tab's lower
        // part.
        Canvas(modifier = Modifier.size(58.dp, 46.dp)) {
            drawRoundRect(
                color = GalleryGold,
                topLeft = Offset(size.width * 0.08f, 0f),
                size = Size(size.width * 0.46f, size.height * 0.34f),
                cornerRadius = CornerRadius(6.dp.toPx()),
            )
            drawRoundRect(
                color = GalleryAccent,
                topLeft = Offset(0f, size.height * 0.2f),
                size = Size(size.width, size.height * 0.8f),
                cornerRadius = CornerRadius(7.dp.toPx()),
            )
        }
        Text(
            text = folder.name,
            modifier = Modifier.padding(top = 8.dp),
            color = GalleryInk,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
private fun GalleryActionButton(text: String, onClick: () -> Unit) {
    // A corner radius of 26 dp is half the 52 dp height, which gives fully rounded ends.
    Box(
        modifier = Modifier.padding(top = 18.dp)
            .size(width = 220.dp, height = 52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(GalleryAccent)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun GalleryStatus(message: String, loading: Boolean = false) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The spinner appears only while loading, and the text gets top padding only then, so
            // a plain message stays centered.
            if (loading) CircularProgressIndicator(color = GalleryAccent)
            Text(message, modifier = Modifier.padding(top = if (loading) 16.dp else 0.dp), color = GalleryInk, fontSize = 17.sp)
        }
    }
}

@Composable
internal fun PicturesThumbnail(image: PicturesImage, onClick: () -> Unit) {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the content URI, so the decode restarts only if this cell shows a different image.
    // The value starts null, and a failed decode stays null through getOrNull instead of throwing
    // into composition.
    val thumbnail = produceState<Bitmap?>(null, image.contentUri) {
        value = withContext(Dispatchers.IO) {
            runCatching { decodeThumbnail(resolver, Uri.parse(image.contentUri)) }.getOrNull()
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFE9E1D5))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("pictures_gallery_image_${image.id}"),
        contentAlignment = Alignment.Center,
    ) {
        // While the decode runs, or after it fails, the cell shows the display name instead of a
        // picture.
        val bitmap = thumbnail.value
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = image.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = image.displayName,
                modifier = Modifier.padding(8.dp),
                color = Color(0xFF8A7763),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * Reads the primary external volume only. A null cursor from the resolver yields an empty list,
 * and use closes the cursor even if reading throws.
 */
internal fun loadPicturesImages(resolver: ContentResolver): List<PicturesImage> {
    val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val projection = arrayOf(MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH)
    // The LIKE pattern "Pictures/%" matches images directly in the root and in every nested
    // folder. The folder helpers later split these by path.
    val selection = "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
    val result = mutableListOf<PicturesImage>()
    // Sorted by DATE_ADDED descending, so each folder lists its images newest first, because
    // filtering keeps list order.
    resolver.query(collection, projection, selection, arrayOf("$PICTURES_ROOT%"),
        "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
        val pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idCol)
            // The content URI is the collection URI with the row id appended. A null relative path
            // files the image under the root.
            result += PicturesImage(id,
                ContentUris.withAppendedId(collection, id).toString(),
                cursor.getString(nameCol), cursor.getString(pathCol) ?: PICTURES_ROOT)
        }
    }
    return result
}

/** Decodes a software bitmap whose longer side is at most 480 px. */
@Throws(IOException::class)
internal fun decodeThumbnail(resolver: ContentResolver, uri: Uri): Bitmap {
    // The header listener below runs after the image size is known and before pixels are decoded,
    // so the target size applies to this decode.
    val source = ImageDecoder.createSource(resolver, uri)
    return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        val width = info.size.width.coerceAtLeast(1)
        val height = info.size.height.coerceAtLeast(1)
        // The longer side is scaled to at most 480 px, and the factor is capped at 1 so small
        // images are never enlarged. A 4000×3000 image gives 0.12 and 480×360. A 300×200 image
        // stays 300×200. The coerceAtLeast(1) calls keep a zero-sized header from dividing by zero
        // or producing a zero target.
        val scale = kotlin.math.min(1f, 480f / maxOf(width, height))
        decoder.setTargetSize(
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1),
        )
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
