// Stand-in for the device's user dictionary provider (android.provider.UserDictionary, authority "user_dictionary"),
// which Robolectric lacks. It keeps the words table in memory: insert adds a row under a new _id, query and
// delete take selections of "column IS NOT NULL", "column != ''" and "column=?" clauses joined by AND (the forms this app
// writes); rows come in _id order. Changes are announced to the content observers.
// Tests and the start example register it: Robolectric.setupContentProvider(UserDictionaryStandIn::class.java, UserDictionary.AUTHORITY).
package helium314.keyboard.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.UserDictionary.Words

class UserDictionaryStandIn : ContentProvider() {
    private val columns = arrayOf(Words._ID, Words.WORD, Words.FREQUENCY, Words.LOCALE, Words.APP_ID, Words.SHORTCUT)
    private val rows = ArrayList<Array<Any?>>()
    private var nextId = 1L

    override fun onCreate() = true

    /**
     * This gives no MIME type, while the platform provider reports the words directory and item
     * types.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = synchronized(rows) { columns.map { if (it == Words._ID) nextId++ else values?.get(it) }.toTypedArray().also { rows += it } }
        context!!.contentResolver.notifyChange(Words.CONTENT_URI, null)
        return ContentUris.withAppendedId(Words.CONTENT_URI, row[0] as Long)
    }

    /**
     * sortOrder is ignored, so rows always come in _id order, whereas the platform provider
     * applies the given order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val shown = projection ?: columns
        return MatrixCursor(shown).apply {
            for (row in matching(selection, selectionArgs)) addRow(shown.map { row[columns.indexOf(it)] })
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val gone = matching(selection, selectionArgs)
        synchronized(rows) { rows.removeAll(gone.toSet()) }
        if (gone.isNotEmpty()) context!!.contentResolver.notifyChange(Words.CONTENT_URI, null)
        return gone.size
    }

    /**
     * This changes nothing and reports 0 rows, unlike the platform provider, which updates the
     * matching words.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun matching(selection: String?, args: Array<String>?): List<Array<Any?>> {
        var arg = 0
        val tests = selection?.split(" AND ")?.map { it.trim() }?.map<String, (Array<Any?>) -> Boolean> { clause ->
            val column = columns.indexOf(clause.substringBefore(' ').substringBefore('!').substringBefore('='))
            require(column >= 0) { "unknown column in $clause" }
            when {
                clause.endsWith(" IS NOT NULL") -> { row -> row[column] != null }
                clause.replace(" ", "").endsWith("!=''") -> { row -> row[column]?.toString() != "" }
                clause.replace(" ", "").endsWith("=?") -> args!![arg++].let { value -> { row -> row[column]?.toString() == value } }
                else -> throw IllegalArgumentException("unsupported clause: $clause")
            }
        } ?: emptyList()
        return synchronized(rows) { rows.filter { row -> tests.all { it(row) } } }
    }
}
