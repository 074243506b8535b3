package helium314.keyboard.latin.dictionary

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import helium314.keyboard.latin.AppsManager

/** The names of the installed apps; package installs and removals (through [AppsManager]) mark it for rebuilding. */
class AppsBinaryDictionary(context: Context) : Dictionary("apps") {
    @JvmField @Volatile var mNeedsToRecreate = true
    private val manager = AppsManager(context).also { it.listener = this }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        context.registerReceiver(manager, filter)
    }

    fun close(context: Context) = context.unregisterReceiver(manager)
}
