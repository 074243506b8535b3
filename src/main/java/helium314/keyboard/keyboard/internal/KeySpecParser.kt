/*
 * Splits a key spec at its first pipe. With no pipe, the whole spec is both the label and the
 * output.
 */
package helium314.keyboard.keyboard.internal

import helium314.keyboard.latin.common.Constants

/** Key specs: `label` or `label|output`; an output of one code point is a code, a longer one is text. */
object KeySpecParser {
    private fun output(spec: String) = spec.substringAfter('|')

    @JvmStatic fun getLabel(spec: String): String = spec.substringBefore('|')

    @JvmStatic fun getCode(spec: String): Int {
        val output = output(spec)
        // Code points are counted, not chars, so an emoji stored as a surrogate pair still becomes
        // a code. An empty output becomes text.
        return if (output.codePointCount(0, output.length) == 1) output.codePointAt(0) else Constants.CODE_OUTPUT_TEXT
    }

    @JvmStatic fun getOutputText(code: Int, spec: String): String? =
        if (code == Constants.CODE_OUTPUT_TEXT) output(spec) else null
}
