/*
 * Forwards verbose, info and warning messages unchanged to android.util.Log under the given tag.
 */
package helium314.keyboard.latin.utils

/** The app's log, handing on to the system log. */
object Log {
    @JvmStatic fun v(tag: String, msg: String) { android.util.Log.v(tag, msg) }
    @JvmStatic fun i(tag: String, msg: String) { android.util.Log.i(tag, msg) }
    /**
     * The overloads give Java callers a form without the throwable, which passes null.
     */
    @JvmStatic @JvmOverloads fun w(tag: String, msg: String, e: Throwable? = null) { android.util.Log.w(tag, msg, e) }
}
