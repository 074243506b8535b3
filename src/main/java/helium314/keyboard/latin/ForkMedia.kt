/*
 * Stores stickers and clipboard media as files in one folder per kind, renders emoji into cached
 * PNG files, and reads sticker images from a document tree whose URI is kept in preferences. Files
 * are offered to an editor as FileProvider URIs wrapped in InputContentInfoCompat. Decoding limits
 * memory either by power-of-two sampling or by an ImageDecoder target size. Decoded thumbnails sit
 * in a byte-bounded LRU cache keyed by waKey. The volatile fields are shared across threads,
 * background work runs on a two-thread pool, and mainHandler posts back to the main thread.
 */
package helium314.keyboard.latin

import android.content.ClipDescription
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.InputContentInfoCompat

import cz.adamhorak.klavesnice.verejna.R

import helium314.keyboard.latin.utils.Log

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.roundToInt

object ForkMedia {

    /** The kinds of media kept in files, each in its own folder under [dir]. */
    enum class Kind(val dirName: String) { STICKER("stickers"), CLIP("clipboard") }

    /**
     * A single callback slot, so assigning a new listener replaces the old one. Volatile makes a
     * write on one thread visible to readers on other threads.
     */
    @JvmField @Volatile
    var onChanged: ((Kind) -> Unit)? = null

    /**
     * Volatile covers only the reference; the ArrayList itself has no synchronization.
     */
    @JvmField @Volatile
    var waCache: ArrayList<WaFile>? = null

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The pool is created on first use. Its threads are daemon threads named fork-media.
     */
    val executor: ExecutorService by lazy {
        Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "fork-media").apply { isDaemon = true }
        }
    }

    val defaultEmojis = listOf(
        "\ud83d\ude02", "\ud83e\udd23", "\ud83d\ude0d", "\ud83e\udd70",
        "\ud83d\ude18", "\ud83d\ude0e", "\ud83e\udd29", "\ud83e\udd73", "\ud83d\ude2d", "\ud83d\ude21",
        "\ud83e\udd2f", "\ud83d\ude31", "\ud83e\udd7a", "\ud83d\ude44", "\ud83d\ude34", "\ud83e\udd14",
        "\ud83e\udd17", "\ud83d\ude0f", "\ud83d\ude2c", "\ud83e\udd2a", "\ud83d\ude4f", "\ud83d\udc4d",
        "\ud83d\udc4e", "\ud83d\udc4f", "\ud83d\ude4c", "\ud83d\udcaa", "\ud83e\udd1d", "\u270c\ufe0f",
        "\ud83e\udd1e", "\ud83d\udc40", "\ud83d\udd25", "\ud83d\udcaf", "\u2764\ufe0f", "\ud83d\udc94",
        "\u2728", "\ud83c\udf89", "\ud83c\udf55", "\ud83c\udf7a", "\ud83d\udca9", "\ud83d\udc7b",
    )

    val WA_MIMES = listOf("image/webp.wasticker", "image/webp.sticker", "image/webp")

    val waColumns = arrayOf("document_id", "_display_name", "mime_type", "last_modified", "_size")

    /** Náhledy nálepek; limit podle bajtů bitmap, nejvýš 1/8 haldy. */
    @JvmField val waThumbs = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8)
            .coerceAtMost(48L * 1024 * 1024)
            .toInt(),
    ) {
        // Measuring each entry by byteCount makes the cache limit a byte count: one eighth of the
        // max heap, capped at 48 MiB. For example, a 256 MiB heap gives 32 MiB, while a 512 MiB
        // heap gives 64 MiB, which is capped to 48 MiB.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * modified and size are part of waKey, so a file that changes gets a new thumbnail key.
     */
    data class WaFile(
        val uri: Uri,
        val docId: String,
        val name: String,
        val modified: Long,
        val size: Long,
    )

    fun contentInfo(context: Context, file: File, label: String?, mimeType: String): InputContentInfoCompat {
        /**
         * FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
         * provider's configured paths.
         */
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.clipboard_provider_authority), file)
        return InputContentInfoCompat(uri, ClipDescription(label, arrayOf(mimeType)), null)
    }

    fun decodeBitmap(file: File, maxDim: Int): BitmapDrawable? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the image size. If it fails, outWidth is -1, so the loop below
        // leaves sample at 1.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // The sample doubles while the long side would still reach maxDim after halving again. For
        // a 2000×1500 image with maxDim 300, the sample goes from 2 to 4 and stops, because 2000/8
        // = 250 < 300. The long side ends at 500, never below maxDim.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        return BitmapDrawable(null, bitmap)
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun decodeWithImageDecoder(file: File, maxDim: Int): Drawable {
        // This lambda runs after the header is read and before pixels are decoded, so the target
        // size applies to the decode itself.
        val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            val max = Math.max(width, height)
            // zmenšení tak, aby delší strana nepřesáhla maxDim
            if (max > maxDim) {
                // For a 1000×400 image with maxDim 200, the scale is 0.2 and the target is 200×80.
                // Math.max(1, …) stops a thin side from rounding to zero.
                val scale = maxDim.toFloat() / max
                decoder.setTargetSize(
                    Math.max(1, (width * scale).roundToInt()),
                    Math.max(1, (height * scale).roundToInt()),
                )
            }
        }
        // Animated images start playing as soon as they are returned.
        if (drawable is AnimatedImageDrawable) drawable.start()
        return drawable
    }

    /**
     * Only builds the path; the folder is not created here.
     */
    fun dir(context: Context, kind: Kind): File =
        File(context.filesDir, "fork_media/${kind.dirName}")

    /** Vykreslí emoji do PNG 512×512 v cache; hotový soubor se použije znovu. */
    fun emojiFile(context: Context, emoji: String): File? {
        val dir = File(context.cacheDir, "fork_media_emoji")
        dir.mkdirs()
        // The name is the hex code points joined by underscores, so "ab" becomes 61_62.png.
        // charCount steps over a surrogate pair as a single code point.
        val name = buildString {
            var i = 0
            while (i < emoji.length) {
                val codePoint = emoji.codePointAt(i)
                if (length > 0) append('_')
                append(Integer.toHexString(codePoint))
                i += Character.charCount(codePoint)
            }
            append(".png")
        }
        val file = File(dir, name)
        // A missing file has length 0, so only a non-empty rendered file is reused.
        if (file.length() > 0L) return file
        return try {
            val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = 400f
            val metrics = paint.fontMetrics
            // text zabere nejvýš 88 % šířky i výšky plátna
            paint.textSize = Math.min(450.56f / paint.measureText(emoji), 450.56f / (metrics.descent - metrics.ascent)) * 400f
            val scaledMetrics = paint.fontMetrics
            canvas.drawText(
                emoji,
                (512f - paint.measureText(emoji)) / 2f,
                256f - (scaledMetrics.ascent + scaledMetrics.descent) / 2f,
                paint,
            )
            // Writing to a temporary file and then renaming means no half-written PNG ever has the
            // final name. A failed rename returns null.
            val tmp = File(dir, "$name.tmp")
            FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bitmap.recycle()
            if (tmp.renameTo(file)) file else null
        } catch (e: Exception) {
            Log.w("ForkMedia", "could not render $emoji", e)
            null
        }
    }

    fun waDecodeBitmap(ctx: Context, uri: Uri, maxDim: Int): Bitmap? {
        val resolver = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass consumes its stream, so the decode below opens a second one. A null
        // stream from the resolver yields null.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        return resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }

    /**
     * The requested size is in the key, so each thumbnail size is cached separately.
     */
    fun waKey(file: WaFile, size: Int): String =
        "${file.uri}|${file.modified}|${file.size}|$size"

    /**
     * Any exception becomes null.
     */
    @JvmStatic fun waPrefs(context: Context): SharedPreferences? = runCatching {
        context.applicationContext.getSharedPreferences("fork_media_wa", Context.MODE_PRIVATE)
    }.getOrNull()

    /** Odmaže nejstarší soubory nad limit 80, kromě [exempt]. */
    fun waPrune(dir: File, exempt: File) {
        val files = dir.listFiles()

        // With 85 files, the five oldest files other than exempt are deleted. listFiles returns
        // null when dir is not a readable directory.
        if (files != null && files.size > 80) {
            files.filter { it != exempt }
                .sortedBy { it.lastModified() }
                .take(files.size - 80)
                .forEach { it.delete() }
        }
    }

    fun waTree(context: Context): Uri? {
        try {
            val uri = waPrefs(context)?.getString("tree", null)?.let { Uri.parse(it) }
            // uložený strom platí jen, dokud trvá perzistentní oprávnění ke čtení
            if (uri != null && context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }) {
                return uri
            }
        } catch (_: Exception) {
        }
        return null
    }
}
