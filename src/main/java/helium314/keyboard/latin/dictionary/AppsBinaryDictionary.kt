package helium314.keyboard.latin.dictionary

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import helium314.keyboard.latin.AppsManager
import helium314.keyboard.latin.utils.ForkUserWordsKt

/** The names of the installed apps; package installs and removals (through [AppsManager]) mark it for rebuilding. */
class AppsBinaryDictionary(context: Context) : Dictionary("apps") {
    @JvmField @Volatile var mNeedsToRecreate = true
    private val manager = AppsManager(context).also { it.listener = this }
    private var names = emptyList<Pair<String, String>>() // each name with its folded form

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        context.registerReceiver(manager, filter)
    }

    fun close(context: Context) = context.unregisterReceiver(manager)

    /** The names of the apps with a launcher entry that begin with [typed], case and accents ignored; read at first use and after a mark. */
    fun namesStartingWith(typed: String): List<String> {
        if (mNeedsToRecreate) {
            mNeedsToRecreate = false
            val pm = manager.mPackageManager
            names = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.loadLabel(pm).toString() }.distinct().map { it to ForkUserWordsKt.foldDiacritics(it) }
        }
        val folded = ForkUserWordsKt.foldDiacritics(typed)
        return names.filter { it.second.startsWith(folded) }.map { it.first }
    }
}
