package helium314.keyboard.latin

import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import java.util.Locale

object ForkQr {

    // --- payments ---

    /** Short payment descriptor prefixes (SPD*, SCD*, SID*). */
    internal val SHORT_PAYMENT = listOf("SPD*", "SCD*", "SID*")

    internal val IBAN = Regex("^[A-Z]{2}\\d{2}[A-Z0-9]{10,30}$")

    internal fun account(s: String): String? {
        // Cut off anything after a '+' (also URL-encoded), then drop spaces.
        val t = s.uppercase(Locale.ROOT).substringBefore('+').substringBefore("%2B").replace(" ", "").trim()
        return when {
            IBAN.matches(t) && ibanOk(t) -> {
                // A 24-char CZ/SK IBAN is shown in the domestic "prefix-number/bank code" form.
                if (t.length == 24 && (t.startsWith("CZ") || t.startsWith("SK"))) {
                    // Characters 4–7 hold the bank code, 8–13 the prefix, 14–23 the number.
                    val body = t.substring(14).trimStart('0')
                    // An all-zero account number, or a letter after the country code, keeps the
                    // plain IBAN.
                    if (body.isEmpty() || t.drop(2).any { !it.isDigit() }) t else {
                        val pre = t.substring(8, 14).trimStart('0')
                        (if (pre.isEmpty()) "" else "$pre-") + "$body/${t.substring(4, 8)}"
                    }
                } else t
            }
            else -> null
        }
    }

    /** IBAN mod-97 checksum. */
    private fun ibanOk(a: String): Boolean {
        // The country code and check digits move to the end before the mod-97 test.
        val r = a.drop(4) + a.take(4)
        var rem = 0
        r.forEach { c ->
            val v = if (c.isDigit()) c.digitToInt() else c.code - 'A'.code + 10
            // Each digit is folded in one at a time, so rem stays below 970 and no big integer is
            // needed; a letter counts as two digits, e.g. 'Z' gives 35.
            for (ch in v.toString()) rem = (rem * 10 + ch.digitToInt()) % 97
        }
        return rem == 1
    }

    /** Pay-by-square payload: a long string of base32hex characters. */
    internal val PAY_BY_SQUARE = Regex("^[0-9A-V]{40,}$")

    internal val NOT_OFFERED = listOf(
        "otpauth:", "otpauth-migration:", "wifi:", "begin:vcard", "mecard:",
    )

    internal val ABOVE_F = 'G'..'V'

    /** decode hints — QR only, try harder, also inverted */
    val HINTS = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.ALSO_INVERTED to true,
    )

    /** Composites each pixel over an opaque white background: channel × a + 255 × (1 − a). */
    fun overWhite(pixels: IntArray): IntArray {
        val res = IntArray(pixels.size)
        for (i in pixels.indices) {
            val c = pixels[i]
            val a = c ushr 24
            fun ch(shift: Int): Int {
                val s = (c ushr shift) and 0xFF
                // Alpha 0 yields 255 (white); alpha 255 yields the channel unchanged.
                return (255 * (255 - a) + s * a) / 255
            }
            res[i] = (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
        return res
    }

}
