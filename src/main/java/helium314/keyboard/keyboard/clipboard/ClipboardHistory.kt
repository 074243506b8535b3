/*
 * Keeps the shared list of clipboard clips, fed by a listener on the system clipboard. Each change
 * adds a text clip, or copies an image into the clip folder and looks for a QR code in it. changed
 * then writes the pinned clips to prefs as JSON and refreshes the history view and the strip. init
 * must run before any clipboard change arrives, since it sets the context, registers the listener
 * and reloads the pinned clips. paste types a clip through the IME held by KeyboardSwitcher.
 */
package helium314.keyboard.keyboard.clipboard

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import androidx.core.content.edit
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ForkMedia
import helium314.keyboard.latin.ForkQr
import helium314.keyboard.latin.commitMedia
import helium314.keyboard.latin.utils.Log
import helium314.keyboard.latin.utils.prefs
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/** Text and image clips copied while the keyboard runs, newest first; pinned clips are kept in the prefs. */
object ClipboardHistory {
    private const val PREF_PINNED = "fork_clip_pinned"
    /**
     * Only unpinned clips count toward this limit; the trim never drops a pinned clip.
     */
    private const val MAX_UNPINNED = 50

    /** A clip: its text, or an image file with its MIME type; [qr] is what a QR code in the image offers for typing. */
    class Clip(val time: Long, val text: String?, val image: File?, val mime: String?, var pinned: Boolean, val qr: String?)

    /**
     * Index 0 is the newest clip; the history view and the strip read this list directly.
     */
    @JvmField val clips = ArrayList<Clip>()
    private lateinit var context: Context
    private var manager: ClipboardManager? = null
    /**
     * The listener is held in a field so a later init can remove the same object before
     * registering again.
     */
    private val listener = ClipboardManager.OnPrimaryClipChangedListener { onPrimaryClipChanged() }

    fun init(context: Context) {
        this.context = context
        // Because of this removal, calling init again never leaves a second listener on the
        // clipboard.
        manager?.removePrimaryClipChangedListener(listener)
        manager = context.getSystemService(ClipboardManager::class.java)?.also { it.addPrimaryClipChangedListener(listener) }
        // Unpinned clips do not survive init; only the saved pinned ones come back, and all of
        // them are marked pinned.
        clips.clear()
        val saved = JSONArray(context.prefs().getString(PREF_PINNED, "[]"))
        for (i in 0 until saved.length()) saved.getJSONObject(i).run {
            // Missing or empty fields become null, so a text clip has a null image and an image
            // clip has null text.
            clips.add(Clip(getLong("time"), optString("text").ifEmpty { null }, optString("image").ifEmpty { null }?.let { File(it) },
                optString("mime").ifEmpty { null }, true, optString("qr").ifEmpty { null }))
        }
        // images of the clips not pinned went with the last run
        ForkMedia.dir(context, ForkMedia.Kind.CLIP).listFiles()?.filter { file -> clips.none { it.image == file } }?.forEach { it.delete() }
    }

    private fun onPrimaryClipChanged() {
        // Null or empty clips are ignored, and only the first item is read.
        val data = manager?.primaryClip ?: return
        if (data.itemCount == 0) return
        val item = data.getItemAt(0)
        val uri = item.uri
        val time = System.currentTimeMillis()
        val clip = if (uri != null && data.description.hasMimeType("image/*")) {
            // The content resolver's type is used when it has one; otherwise the first image type
            // in the clip description is used.
            val mime = context.contentResolver.getType(uri) ?: data.description.filterMimeTypes("image/*")!![0]
            val dir = ForkMedia.dir(context, ForkMedia.Kind.CLIP).apply { mkdirs() }
            // The file is named after the copy time, with the extension for the MIME type, or
            // "img" when no extension is known.
            val file = File(dir, "$time." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "img"))
            try {
                // Any failure while copying logs a warning and drops the clip entirely.
                context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                Log.w("ClipboardHistory", "could not copy the image $uri", e)
                return
            }
            // The QR lookup runs once, when the clip is added; its result is stored in the clip
            // and saved with pinned clips.
            Clip(time, null, file, mime, false, qrOffer(file))
        } else {
            val text = item.coerceToText(context)?.toString()
            // Items with empty or no text are skipped.
            if (text.isNullOrEmpty()) return
            // the same text copied again moves to the front and stays pinned if it was
            val old = clips.firstOrNull { it.text == text }
            if (old != null) clips.remove(old)
            // The moved clip gets the new time; the old clip's time is not kept.
            Clip(time, text, null, null, old?.pinned == true, null)
        }
        clips.add(0, clip)
        // Example: with 51 unpinned clips after the add, the oldest unpinned one is removed and
        // its image file deleted.
        clips.filter { !it.pinned }.drop(MAX_UNPINNED).forEach { clips.remove(it); it.image?.delete() }
        changed(true)
    }

    fun setPinned(selected: Collection<Clip>, pinned: Boolean) {
        selected.forEach { it.pinned = pinned }
        // Saves the new pinned set; unpinned clips stay in memory only.
        changed(false)
    }

    fun delete(selected: Collection<Clip>) {
        // Clip does not override equals, so clips are matched by identity here.
        clips.removeAll(selected.toSet())
        selected.forEach { it.image?.delete() }
        changed(false)
    }

    /** Pastes [clip] into the field: its text, or its image where the editor takes the type. */
    fun paste(clip: Clip) {
        val ime = KeyboardSwitcher.getInstance().latinIME
        // Text is sent as typed text; otherwise the image file is committed with its single MIME
        // type.
        if (clip.text != null) ime.onTextInput(clip.text)
        else commitMedia(ime, clip.image!!, listOf(clip.mime!!), null)
    }

    private fun changed(added: Boolean) {
        // The whole pinned list is rewritten on every change, in list order, newest first.
        context.prefs().edit {
            putString(PREF_PINNED, JSONArray(clips.filter { it.pinned }.map {
                JSONObject().put("time", it.time).putOpt("text", it.text).putOpt("image", it.image?.path)
                    .putOpt("mime", it.mime).putOpt("qr", it.qr)
            }).toString())
        }
        val switcher = KeyboardSwitcher.getInstance()
        // a hidden history is built anew when it shows
        if (switcher.isShowingClipboardHistory()) switcher.mClipboardHistoryView!!.refresh()
        (switcher.mClipboardStripScrollView?.parent as? ClipboardStrip)?.update(added)
    }

    /** The text a QR code in the image offers for typing, or null where there is none or it is not offered. */
    fun qrOffer(file: File): String? {
        // When the file gives no decodable bitmap, there is no offer.
        val bitmap: Bitmap = ForkMedia.decodeBitmap(file, 1024)?.bitmap ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, ForkQr.overWhite(pixels))
        val text = try {
            // A ReaderException, including the case where no code is found, gives null.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), ForkQr.HINTS).text
        } catch (_: ReaderException) {
            return null
        }
        return offer(text)
    }

    /** For a short payment descriptor the account in it, else the text unless it is a code that is not offered. */
    fun offer(text: String): String? {
        val lower = text.trim().lowercase(Locale.ROOT)
        // The text is trimmed and compared in lower case.
        if (ForkQr.NOT_OFFERED.any { lower.startsWith(it) }) return null
        // pay-by-square is base32hex; a plain hex string (a hash, say) has no letter above F
        if (ForkQr.PAY_BY_SQUARE.matches(text.trim()) && text.any { it in ForkQr.ABOVE_F }) return null
        if (ForkQr.SHORT_PAYMENT.any { text.uppercase(Locale.ROOT).startsWith(it) })
            // Example: for "P*ACC:XYZ*M:1", with P a SHORT_PAYMENT prefix, the part "ACC:XYZ"
            // (matched in any case) gives ForkQr.account("XYZ"). Without an ACC: part, the result
            // is null.
            return text.split('*').firstOrNull { it.startsWith("ACC:", true) }?.let { ForkQr.account(it.substring(4)) }
        return text
    }
}
