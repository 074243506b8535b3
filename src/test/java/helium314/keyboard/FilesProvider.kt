package helium314.keyboard

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File

/** Another app's provider, for the tests: serves [files] by their last path segment, lists them as the documents of a tree, deletes them. */
class FilesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = types[uri.lastPathSegment]
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            for ((name, file) in files) addRow(projection!!.map { column ->
                when (column) {
                    "mime_type" -> types[name]
                    "last_modified" -> file.lastModified()
                    "_size" -> file.length()
                    else -> name
                }
            })
        }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    // DocumentsContract.deleteDocument
    @Suppress("DEPRECATION")
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == "android:deleteDocument") files.remove(extras!!.getParcelable<Uri>("uri")!!.lastPathSegment)!!.delete()
        return null
    }

    companion object {
        const val AUTHORITY = "files.test"
        val files = LinkedHashMap<String, File>()
        val types = HashMap<String, String>()
    }
}
