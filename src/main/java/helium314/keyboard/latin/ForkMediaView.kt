/*
 * Builds the media tab as a scrolling column that reload rebuilds from empty. The column has three
 * sections: emoji sent as PNG images, stickers from the folder picked through
 * ForkMediaTreeActivity, and the stickers sent before. Slow reads and decodes run on
 * ForkMedia.executor, and their results come back through ForkMedia.mainHandler, which either sets
 * an image or runs reload again. Sending goes through commitMedia, which offers the file to the
 * focused editor as content and shows a toast when the editor takes none of the types. The sticker
 * list is read once into ForkMedia.waCache and reused while it is set.
 */
package helium314.keyboard.latin

import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.DocumentsContract
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.emoji.addGrid
import helium314.keyboard.keyboard.emoji.sectionTitle
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.utils.Log
import helium314.keyboard.latin.utils.dpToPx
import java.io.File

/** The media the emoji palette offers: emoji as images, WhatsApp stickers from the chosen folder, and the stickers sent before. */
class ForkMediaView(context: Context, private val colors: Colors) : ScrollView(context) {
    private val dp = 1.dpToPx(resources)
    @JvmField val content = LinearLayout(context)

    init {
        content.orientation = LinearLayout.VERTICAL
        addView(content)
        // Assigning the callback replaces any earlier one, so change notices reach the
        // ForkMediaView that was built last.
        ForkMedia.onChanged = { reload() }
    }

    fun reload() {
        content.removeAllViews()
        content.addView(sectionTitle(this, R.string.fork_media_emoji, colors))
        addGrid(content, ForkMedia.defaultEmojis, COLUMNS, 48 * dp) { emoji ->
            TextView(context).apply {
                text = emoji
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                setOnClickListener {
                    // When emojiFile gives null, the tap does nothing. Otherwise the file is
                    // offered as image/png only.
                    ForkMedia.emojiFile(context, emoji)?.let { commitMedia(ime, it, listOf("image/png"), emoji) }
                }
            }
        }
        content.addView(sectionTitle(this, R.string.fork_media_stickers, colors))
        val stickers = ForkMedia.waCache
        // There are three states. With no folder chosen, a prompt to pick one appears. With a
        // folder chosen but not read yet, a read starts and no stickers show. Once it is read, the
        // grid shows.
        if (ForkMedia.waTree(context) == null) content.addView(TextView(context).apply {
            setText(R.string.fork_media_wa_choose)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0)
            compoundDrawablePadding = 8 * dp
            gravity = Gravity.CENTER_VERTICAL
            setPadding(12 * dp, 8 * dp, 12 * dp, 8 * dp)
            setTextColor(colors.get(ColorType.KEY_TEXT))
            setOnClickListener {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // service's context, not from an activity.
                context.startActivity(Intent(context, ForkMediaTreeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }) else if (stickers == null) ForkMedia.executor.execute {
            // The folder is read on the executor, and then reload runs on the main thread, finds
            // waCache set and takes the grid branch. An unreadable folder gives an empty list,
            // which shows no stickers and is not read again.
            ForkMedia.waCache = waFiles(context)
            ForkMedia.mainHandler.post { reload() }
        } else addGrid(content, stickers, COLUMNS, 64 * dp) { file ->
            val size = 64 * dp
            // Thumbnails are kept in waThumbs under a key built from the file and the size. Cached
            // ones show at once, and a decoded one is stored there for the next reload.
            thumb({ ForkMedia.waThumbs.get(ForkMedia.waKey(file, size))?.let { BitmapDrawable(resources, it) } }) {
                ForkMedia.waDecodeBitmap(context, file.uri, size)?.let {
                    ForkMedia.waThumbs.put(ForkMedia.waKey(file, size), it)
                    BitmapDrawable(resources, it)
                }
            }.apply { setOnClickListener { sendSticker(file) } }
        }
        // Saved stickers come newest first by modification time, and sendSticker updates that
        // time, so the sticker sent last comes first. listFiles gives null for a missing folder,
        // and that, like an empty folder, ends reload without a heading.
        val saved = ForkMedia.dir(context, ForkMedia.Kind.STICKER).listFiles()?.sortedByDescending { it.lastModified() }
        if (saved.isNullOrEmpty()) return
        content.addView(sectionTitle(this, R.string.fork_media_saved, colors))
        addGrid(content, saved, COLUMNS, 64 * dp) { file ->
            thumb({ null }) {
                // ImageDecoder exists from API 28 on, and older versions use the other decoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ForkMedia.decodeWithImageDecoder(file, 64 * dp)
                else ForkMedia.decodeBitmap(file, 64 * dp)
            }.apply { setOnClickListener { commitMedia(ime, file, ForkMedia.WA_MIMES, file.name) } }
        }
    }

    /**
     * Read when used, not stored, so each tap sends to the input method that the switcher holds at
     * that moment.
     */
    private val ime get() = KeyboardSwitcher.getInstance().latinIME

    /** An image cell: [cached] at once, else [load] on the media executor. */
    private fun thumb(cached: () -> Drawable?, load: () -> Drawable?) = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(4 * dp, 4 * dp, 4 * dp, 4 * dp)
        // A cached image is set at once. Otherwise the cell stays empty until the load posts its
        // result back.
        val drawable = cached()
        if (drawable != null) setImageDrawable(drawable)
        else ForkMedia.executor.execute {
            // A decode that fails is logged and sets a null image, which leaves the cell blank.
            // The post is needed because views may be touched only on the main thread.
            val loaded = try { load() } catch (e: Exception) { Log.w("ForkMedia", "could not decode", e); null }
            ForkMedia.mainHandler.post { setImageDrawable(loaded) }
        }
    }

    /** Copies the sticker among the saved ones (the oldest over the limit go) and sends it. */
    private fun sendSticker(sticker: ForkMedia.WaFile) {
        // mkdirs covers the first send, when the folder does not exist yet.
        val dir = ForkMedia.dir(context, ForkMedia.Kind.STICKER).apply { mkdirs() }
        // The copy is named after the sticker, so sending the same sticker again overwrites its
        // copy instead of adding another.
        val file = File(dir, sticker.name)
        try {
            // use closes both streams even when the copy fails. A null stream throws at the !!,
            // and the catch handles it like any other failure.
            context.contentResolver.openInputStream(sticker.uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            Log.w("ForkMedia", "could not copy ${sticker.uri}", e)
            Toast.makeText(context, R.string.fork_media_wa_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Marks the copy as the newest, which puts it first in the saved section and keeps it when
        // waPrune removes older copies.
        file.setLastModified(System.currentTimeMillis())
        ForkMedia.waPrune(dir, file)
        commitMedia(ime, file, ForkMedia.WA_MIMES, sticker.name)
        // Reloads so the saved section shows this sticker in front.
        reload()
    }

    companion object {
        /**
         * Five cells per row. A short last row gets blank fillers from addGrid.
         */
        private const val COLUMNS = 5

        /** The stickers in the chosen folder, newest first. */
        fun waFiles(context: Context): ArrayList<ForkMedia.WaFile> {
            val files = ArrayList<ForkMedia.WaFile>()
            // With no folder chosen, the list is empty.
            val tree = ForkMedia.waTree(context) ?: return files
            try {
                // Lists the tree's direct children only, so subfolders are not searched.
                val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                // Columns are read by position in ForkMedia.waColumns. Index 0 is the document id,
                // used to build the URI and also passed into WaFile. Index 2 is the MIME type,
                // which must be in WA_MIMES.
                context.contentResolver.query(children, ForkMedia.waColumns, null, null, null)?.use { c ->
                    while (c.moveToNext()) if (c.getString(2) in ForkMedia.WA_MIMES) files.add(ForkMedia.WaFile(
                        DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)), c.getString(0), c.getString(1), c.getLong(3), c.getLong(4)))
                }
            } catch (e: Exception) {
                // A query that fails keeps the files added before it, and they are still sorted
                // and returned.
                Log.w("ForkMedia", "could not read the sticker folder", e)
            }
            files.sortByDescending { it.modified }
            return files
        }
    }
}

/** Sends [file] to the field through commitContent, as the first of [mimes] the editor accepts; false (with a note) where it takes none. */
fun commitMedia(ime: LatinIME, file: File, mimes: List<String>, label: String?): Boolean {
    val editor = ime.currentInputEditorInfo
    // A null editor counts as accepting nothing.
    val accepted = if (editor == null) emptyArray() else EditorInfoCompat.getContentMimeTypes(editor)
    val mime = mimes.firstOrNull { m -> accepted.any { ClipDescription.compareMimeTypes(m, it) } }
    val ic = ime.currentInputConnection
    // The || chain stops at the first failure, so commitContent is called only with an editor, a
    // MIME type and a connection. A commit the editor refuses also shows the toast and returns
    // false. The grant flag lets the receiving app read the content URI.
    if (editor == null || mime == null || ic == null || !InputConnectionCompat.commitContent(ic, editor,
            ForkMedia.contentInfo(ime, file, label, mime), InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)) {
        Toast.makeText(ime, R.string.fork_media_not_accepted, Toast.LENGTH_SHORT).show()
        return false
    }
    return true
}
