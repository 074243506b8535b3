/*
 * Detects a foldable device by its hinge angle sensor (API 30 and up only) and tells whether it
 * currently shows on its narrow screen.
 */
package helium314.keyboard.latin.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object FoldableUtils {
    /** Whether the device folds (it has a hinge angle sensor); known after [init]. */
    var isFoldable = false
        private set

    fun init(context: Context) {
        isFoldable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
    }

    /** Whether a foldable device shows on its folded, phone-sized screen (narrower than a tablet's 600dp). */
    fun isFolded(context: Context): Boolean {
        // init runs on every call, so the answer never depends on an earlier init. For example,
        // smallestScreenWidthDp 400 on a foldable gives true, and 700 gives false.
        init(context)
        return isFoldable && context.resources.configuration.smallestScreenWidthDp < 600
    }
}
