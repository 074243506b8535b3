/*
 * Checks the emoji palette and its media part. Recents are set through RecentEmojis, the palette
 * is opened with the emoji toolbar key, and its views are clicked to see what reaches the field.
 * For stickers, FilesProvider serves a folder of files, and ForkMediaTreeActivity asks the system
 * picker for that folder. The media view reloads from the folder off the main thread, and a tapped
 * sticker reaches the field's OnReceiveContentListener as a content clip. waPrune is called
 * directly on a directory of files with spaced modification times.
 */
package helium314.keyboard.keyboard.emoji

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.view.ContentInfo
import android.widget.LinearLayout
import android.widget.TextView
import helium314.keyboard.FilesProvider
import helium314.keyboard.ImeHost
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ForkMedia
import helium314.keyboard.latin.ForkMediaTreeActivity
import helium314.keyboard.latin.utils.ToolbarKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @Test fun emojiTappedIsTypedAndLeadsTheRecents() {
        val host = ImeHost()
        // Index 1 is the pizza emoji, so tapping child 1 of the recents row types it.
        RecentEmojis.set(listOf("😀", "🍕"))
        host.ime.onCodeInput(ToolbarKey.EMOJI.code, -1, -1, false)
        val switcher = KeyboardSwitcher.getInstance()
        assertTrue(switcher.isShowingEmojiPalettes())
        val palette = switcher.mEmojiPalettesView!!
        val recents = palette.emojiGrid.getChildAt(1) as ViewGroup
        assertEquals("🍕", (recents.getChildAt(1) as TextView).text)
        recents.getChildAt(1).performClick()
        assertEquals("🍕", host.field.text.toString())
        // A tapped emoji moves to the front of the recents, and the rest keep their order.
        assertEquals(listOf("🍕", "😀"), RecentEmojis.get())
        ((palette.getChildAt(0) as ViewGroup).getChildAt(0)).performClick() // back to the keyboard
        assertFalse(switcher.isShowingEmojiPalettes())
        // Leaving the palette shows the key view again.
        assertEquals(View.VISIBLE, host.keyboardView.visibility)
    }

    @Test fun stickerFromTheChosenFolderIsCommittedAsWebp() {
        val context = RuntimeEnvironment.getApplication()
        // The file map is shared, so it is emptied before this test's folder is filled.
        FilesProvider.files.clear()
        Robolectric.setupContentProvider(FilesProvider::class.java, FilesProvider.AUTHORITY)
        for ((i, name) in listOf("stary.webp", "novy.webp", "pozn.txt").withIndex()) {
            // Each file's content is its own name, and the modification times rise with the index:
            // 1,000,000 ms for stary, 2,000,000 ms for novy and 3,000,000 ms for pozn.
            FilesProvider.files[name] = File(context.cacheDir, name).apply { writeText(name); setLastModified(1_000_000L * (i + 1)) }
            FilesProvider.types[name] = if (name.endsWith("txt")) "text/plain" else "image/webp"
        }
        var received: ContentInfo? = null
        // The listener accepts image/webp and records the payload; returning null means no part of
        // the content is left for the view to handle.
        val host = ImeHost { setOnReceiveContentListener(arrayOf("image/webp")) { _, payload -> received = payload; null } }
        // the folder is chosen in the system picker
        val picker = Robolectric.buildActivity(ForkMediaTreeActivity::class.java).setup().get()
        // The picker activity starts the system's document-tree picker and waits for its result.
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The result is a tree URI on FilesProvider's authority, naming the chosen folder.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(FilesProvider.AUTHORITY, "nalepky")))
        assertTrue(picker.isFinishing)

        host.ime.onCodeInput(ToolbarKey.EMOJI.code, -1, -1, false)
        val media = KeyboardSwitcher.getInstance().mEmojiPalettesView!!.media
        media.reload()
        val title = (0 until media.content.childCount).first { (media.content.getChildAt(it) as? TextView)?.text == "Nálepky WhatsApp" }
        // Stickers load off the main thread, so the test polls up to 500 times, 10 ms apart, until
        // the row after the title is built.
        for (i in 0 until 500) if (media.content.getChildAt(title + 1) !is LinearLayout) { Thread.sleep(10); host.idle() }
        val stickers = media.content.getChildAt(title + 1) as LinearLayout
        // Among the two webp files, the one with the later modification time comes first.
        stickers.getChildAt(0).performClick() // the newest
        val uri = received!!.clip.getItemAt(0).uri
        assertEquals("novy.webp", uri.lastPathSegment)
        assertTrue(received!!.clip.description.hasMimeType("image/webp"))
        // The tapped sticker is copied into the sticker directory, and the copy holds the content
        // of novy.webp.
        assertEquals("novy.webp", File(ForkMedia.dir(context, ForkMedia.Kind.STICKER), "novy.webp").readText())
        // The text file has the latest time, yet no ImageView stands at index 2, where a third
        // sticker would be.
        assertFalse(stickers.getChildAt(2) is android.widget.ImageView) // the text file is no sticker
    }

    /**
     * Files n = 0..81 get modification times of (n + 1) × 1,000,000 ms, so file 0 is the oldest.
     */
    @Test fun waPruneDropsTheOldestOverEightyButKeepsTheNewCopy() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "prune").apply { mkdirs() }
        val files = (0 until 82).map { File(dir, "$it.webp").apply { writeText("x"); setLastModified(1_000_000L * (it + 1)) } }
        // With 82 files and file 0 passed as the new copy, the two oldest other files, 1 and 2,
        // are deleted and file 0 stays, even though it is the oldest.
        ForkMedia.waPrune(dir, files[0])
        assertEquals(80, dir.listFiles()!!.size)
        assertTrue(files[0].exists())
        assertFalse(files[1].exists() || files[2].exists())
        // At 80 files nothing is deleted, so the count stays the same.
        ForkMedia.waPrune(dir, files[3])
        assertEquals(80, dir.listFiles()!!.size)
    }
}
