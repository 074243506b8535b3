/*
 * Models keys as pixel rectangles and builds whole keyboards from layout names. build takes the
 * row specs from rows, where each key's width is in tenths of the keyboard width, and turns them
 * into pixel rectangles row by row. It can also open a split gap in the middle. The resulting
 * Keyboard answers lookups by key code and by touch point.
 */
package helium314.keyboard.keyboard

import helium314.keyboard.latin.common.Constants

/** One key: its code, its label and its place in the keyboard, in pixels. */
class Key(val code: Int, val label: String, val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * MainKeyboardView draws a locked key with the functional key background.
     */
    @JvmField var mLocked = false // a toggle key that stays on
    /**
     * Any negative code counts as functional, and so does enter; MainKeyboardView gives these the
     * functional background.
     */
    val isFunctional get() = code < 0 || code == Constants.CODE_ENTER
    /**
     * The right and bottom edges are excluded, so two keys that share an edge never both contain a
     * point.
     */
    fun contains(px: Int, py: Int) = px >= x && px < x + width && py >= y && py < y + height
}

/** A laid-out set of keys. */
class Keyboard(val layout: String, val keys: List<Key>) {
    /**
     * Where several keys share a code, the first one wins; null when no key has it.
     */
    fun getKey(code: Int): Key? = keys.firstOrNull { it.code == code }
    /**
     * Null for points in gaps, such as the margins of centred short rows or the split gap where no
     * wide key spans it.
     */
    fun keyAt(x: Int, y: Int): Key? = keys.firstOrNull { it.contains(x, y) }

    companion object {
        const val LAYOUT_QWERTZ = "qwertz"
        const val LAYOUT_QWERTY = "qwerty"
        const val LAYOUT_NUMPAD = "numpad"
        const val LAYOUT_TEXT_EDIT = "text_edit" // under the text editing panel: its -10200 key holds the selection lock

        private fun letterRows(layout: String) =
            if (layout == LAYOUT_QWERTY) listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
            else listOf("qwertzuiop", "asdfghjkl", "yxcvbnm")

        /** Rows of (code, label, width in tenths of the keyboard width). */
        private fun rows(layout: String, shifted: Boolean): List<List<Triple<Int, String, Float>>> {
            // Shift only changes the case of the letters; each key's code is that of the shown
            // character.
            fun letters(s: String) = s.map { c -> val l = if (shifted) c.uppercaseChar() else c; Triple(l.code, l.toString(), 1f) }
            if (layout == LAYOUT_TEXT_EDIT) return listOf(listOf(Triple(-10200, "Vybrat", 10f)))
            // Three digit rows of three keys, each 10/3 tenths wide, and a bottom row whose widths
            // add up to ten.
            if (layout == LAYOUT_NUMPAD) return listOf(
                "123".map { Triple(it.code, it.toString(), 10f / 3) },
                "456".map { Triple(it.code, it.toString(), 10f / 3) },
                "789".map { Triple(it.code, it.toString(), 10f / 3) },
                listOf(Triple(Constants.CODE_SYMBOL_ALPHA, "ABC", 2.5f), Triple(','.code, ",", 1.25f), Triple('0'.code, "0", 2.5f),
                    Triple('.'.code, ".", 1.25f), Triple(Constants.CODE_DELETE, "⌫", 1.25f), Triple(Constants.CODE_ENTER, "⏎", 1.25f)))
            // Only qwerty has its own rows; any other layout name falls back to the qwertz rows.
            val (top, middle, bottom) = letterRows(layout)
            return listOf(letters(top), letters(middle),
                listOf(Triple(Constants.CODE_SHIFT, "⇧", 1.5f)) + letters(bottom) + Triple(Constants.CODE_DELETE, "⌫", 1.5f),
                listOf(Triple(Constants.CODE_SYMBOL_ALPHA, "123", 1.5f), Triple(','.code, ",", 1f), Triple(Constants.CODE_SPACE, "", 5f),
                    Triple('.'.code, ".", 1f), Triple(Constants.CODE_ENTER, "⏎", 1.5f)))
        }

        /**
         * Lays out [layout] over [width] pixels with rows [rowHeight] tall (the last one [bottomRowHeight]); a split
         * keyboard leaves [splitGap] pixels free in the middle, which a wide key across the middle (space) spans.
         */
        fun build(layout: String, shifted: Boolean, width: Int, rowHeight: Int, bottomRowHeight: Int, splitGap: Int = 0): Keyboard {
            val inner = width - splitGap
            val keys = ArrayList<Key>()
            var y = 0
            val rows = rows(layout, shifted)
            rows.forEachIndexed { index, row ->
                val height = if (index == rows.lastIndex) bottomRowHeight else rowHeight
                // The row's width in tenths: 9 for the middle letter row, 10 for the bottom row.
                val total = row.sumOf { it.third.toDouble() }.toFloat()
                // short rows (the middle letter row) are centred
                var x = if (total < 10f) (10f - total) / 20f * inner else 0f
                // Rows wider than ten tenths are squeezed to fit. Example: width 1000 with no gap
                // gives a unit of 100, and the middle row starts at (10 − 9) / 20 × 1000 = 50, so
                // its keys cover 50 to 950.
                val unit = inner / maxOf(10f, total)
                for ((code, label, w) in row) {
                    // Only a key wider than two tenths that straddles the middle is stretched over
                    // the gap. Example: gap 100 on width 1000 gives inner 900 and unit 90. The
                    // space starts at 225 and ends at 675, past the middle at 450, so it becomes
                    // 450 + 100 = 550 wide.
                    val across = w > 2f && x < inner / 2f && x + w * unit > inner / 2f
                    // Other keys go by their centre: a key whose centre is at or right of the
                    // middle moves right by the gap, e.g. the '.' after that space moves from 675
                    // to 775.
                    val shift = if (!across && x + w * unit / 2 >= inner / 2f) splitGap else 0
                    // Positions and widths are truncated to whole pixels, so a row can end a few
                    // pixels short.
                    keys.add(Key(code, label, x.toInt() + shift, y, (w * unit).toInt() + if (across) splitGap else 0, height))
                    x += w * unit
                }
                y += height
            }
            return Keyboard(layout, keys)
        }
    }
}
