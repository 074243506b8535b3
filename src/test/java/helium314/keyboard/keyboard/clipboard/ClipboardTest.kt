/*
 * Checks the clipboard history panel and the strip of recent clips. Clips are put on the system
 * ClipboardManager, and images are served as content URIs by FilesProvider. setUp registers that
 * provider and builds a fresh ImeHost. copyImage writes a PNG to the cache directory, registers it
 * with FilesProvider, and copies its URI. The tests then work the history through its views: tap,
 * long click, the selection bar and the question row. They also call ForkQr.account and
 * ClipboardHistory.offer directly to check what text a clip offers.
 */
package helium314.keyboard.keyboard.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import helium314.keyboard.FilesProvider
import helium314.keyboard.ImeHost
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ForkQr
import helium314.keyboard.latin.utils.ToolbarKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipboardTest {
    private lateinit var host: ImeHost

    @Before fun setUp() {
        // FilesProvider.files is shared state, so it is emptied first; otherwise images from
        // earlier tests would still be served.
        FilesProvider.files.clear()
        Robolectric.setupContentProvider(FilesProvider::class.java, FilesProvider.AUTHORITY)
        host = ImeHost()
    }

    /** Another app copies an image: [qr] drawn as a QR code on a transparent ground, or a plain square. */
    private fun copyImage(name: String, qr: String?) {
        val size = 240
        // The QR code is encoded at 240 by 240, the same size as the bitmap, so each matrix cell
        // maps to exactly one pixel.
        val matrix = qr?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        // Pixel index it lies at x = it % size and y = it / size, so index 245 is (5, 1). When qr
        // is null the matrix is null, the safe call yields null, null != false is true, and every
        // pixel is black, which gives a plain square.
        val pixels = IntArray(size * size) { if (matrix?.get(it % size, it / size) != false) Color.BLACK else Color.TRANSPARENT }
        val file = File(host.activity.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file and its MIME type are both registered under the name, which is the last path
        // segment of the URI below, so the provider can open it and report image/png.
        FilesProvider.files[name] = file
        FilesProvider.types[name] = "image/png"
        clipboard().setPrimaryClip(ClipData("obrázek", arrayOf("image/png"), ClipData.Item(Uri.parse("content://${FilesProvider.AUTHORITY}/$name"))))
        // Idling lets the keyboard handle the clipboard change before the test reads the strip.
        host.idle()
    }

    private fun clipboard() = host.activity.getSystemService(ClipboardManager::class.java)!!

    @Test fun historySelectsAllPinsAndDeletesAfterTheQuestion() {
        clipboard().setPrimaryClip(ClipData.newPlainText("", "první"))
        clipboard().setPrimaryClip(ClipData.newPlainText("", "druhý"))
        copyImage("obr.png", null)
        val strip = KeyboardSwitcher.getInstance().mClipboardStripScrollView!!
        // One plain-text clip at a time, then the image: after three copies the strip is visible
        // with three entries.
        assertEquals(View.VISIBLE, (strip.parent as View).visibility)
        assertEquals(3, (strip.getChildAt(0) as LinearLayout).childCount)

        host.ime.onCodeInput(ToolbarKey.CLIPBOARD.code, -1, -1, false)
        val switcher = KeyboardSwitcher.getInstance()
        assertTrue(switcher.isShowingClipboardHistory())
        val history = switcher.mClipboardHistoryView!!
        // The list is newest first, so child 0 is the image clip shown as a ThumbnailView, and
        // child 1 is the second text.
        assertTrue((history.list.getChildAt(0) as LinearLayout).getChildAt(0) is ThumbnailView)
        history.list.getChildAt(1).performClick()
        assertEquals("druhý", host.field.text.toString())

        // A long click starts selection mode with that one clip selected, and the title counts it.
        history.list.getChildAt(0).performLongClick()
        assertEquals("Vybráno: 1", history.bar.titleView.text)
        // In the selection row, child 2 is the select-all control.
        history.bar.selectionRow.getChildAt(2).performClick() // select all
        assertTrue(history.bar.allCheck.checked)
        history.bar.pinButton.performClick()
        assertFalse(history.selecting)
        // pinned clips are kept for the next start
        ClipboardHistory.init(host.ime)
        // mapNotNull drops the image clip, which has no text, so two pinned texts are listed while
        // all three clips were reloaded.
        assertEquals(listOf("druhý", "první"), ClipboardHistory.clips.filter { it.pinned }.mapNotNull { it.text })
        assertEquals(3, ClipboardHistory.clips.size)
        assertTrue(ClipboardHistory.clips[0].image!!.exists())

        // init replaced the clips, so the view is rebuilt before its rows are clicked again.
        history.refresh()
        history.list.getChildAt(2).performLongClick()
        history.bar.selectionRow.getChildAt(2).performClick()
        history.bar.deleteButton.performClick()
        assertEquals(View.VISIBLE, history.bar.questionRow.visibility)
        assertEquals("Smazat vybrané (3)?", (history.bar.questionRow.getChildAt(0) as TextView).text)
        // The image file is taken while the clip still exists, so the test can check afterwards
        // that deletion removed it from disk.
        val image = ClipboardHistory.clips[0].image!!
        history.bar.questionRow.getChildAt(2).performClick() // Smazat
        assertTrue(ClipboardHistory.clips.isEmpty())
        assertFalse(image.exists())
        assertEquals(View.GONE, history.bar.visibility)
        // Once the history is empty, the strip's container is hidden as well.
        assertEquals(View.GONE, (strip.parent as View).visibility)
    }

    @Test fun qrInAnImageClipOffersTheDomesticAccountButNotAnOtpCode() {
        // The QR code holds a payment string whose account is a Czech IBAN. CZ65 0800 000019
        // 2000145399 splits into bank 0800, prefix 000019 and number 2000145399, and the pill
        // shows 19-2000145399/0800.
        copyImage("platba.png", "SPD*1.0*ACC:CZ6508000000192000145399+GIBACZPX*AM:450.00*CC:CZK*MSG:NAJEM")
        // The pills are the second child of the strip's container.
        val pills = (KeyboardSwitcher.getInstance().mClipboardStripScrollView!!.parent as LinearLayout).getChildAt(1) as PillLayout
        assertEquals("QR: 19-2000145399/0800", (pills.getChildAt(0) as TextView).text)
        pills.getChildAt(0).performClick()
        assertEquals("19-2000145399/0800", host.field.text.toString())

        // A QR code with an otpauth URI gives the newest clip no qr value, and no pill is added.
        copyImage("otp.png", "otpauth://totp/Banka:jan?secret=JBFHX9CSUMMI2IFV")
        assertNull(ClipboardHistory.clips[0].qr)
        assertEquals(1, pills.childCount)
    }

    @Test fun accountChecksumAndWhatIsOffered() {
        // In this IBAN the prefix block is all zeros, so the prefix and its dash are left out of
        // the result.
        assertEquals("2000145399/0800", ForkQr.account("CZ7908000000002000145399"))
        // The IBAN check digits fail when one digit is changed, so the account is rejected.
        assertNull(ForkQr.account("CZ6508000000192000145398")) // one digit off: the checksum fails
        // A non-Czech IBAN comes back unchanged.
        assertEquals("DE89370400440532013000", ForkQr.account("DE89370400440532013000"))

        // A link is offered as it is; Wi-Fi, payment strings without an account, and pay-by-square
        // data are not offered.
        assertEquals("https://example.cz", ClipboardHistory.offer("https://example.cz"))
        assertNull(ClipboardHistory.offer("WIFI:S:domov;T:WPA;P:heslo;;"))
        assertNull(ClipboardHistory.offer("SPD*1.0*AM:100*CC:CZK")) // no account
        assertNull(ClipboardHistory.offer("0004G00A6RUK4G5O4PR2UCLF2TS4H2LQUNV3G0NALSJC4DAK")) // pay-by-square
        val hash = "da39a3ee5e6b4b0d3255bfef95601890afd80709".uppercase()
        assertEquals(hash, ClipboardHistory.offer(hash)) // hex has no letter above F
    }
}
