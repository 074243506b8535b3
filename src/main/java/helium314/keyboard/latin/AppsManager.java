package helium314.keyboard.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import helium314.keyboard.latin.dictionary.AppsBinaryDictionary;

/**
 * Receives package change broadcasts and marks the apps dictionary for recreation
 * when an application is installed or removed (but not when it is replaced).
 */
public final class AppsManager extends BroadcastReceiver {
    public final Context context;
    public final PackageManager mPackageManager;
    public AppsBinaryDictionary listener;

    public AppsManager(Context context) {
        this.context = context;

        mPackageManager = context.getPackageManager();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Replacing means an update of an installed package; only installs and removals mark the
        // apps dictionary for recreation.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // Broadcasts that arrive before a listener is assigned are dropped.
            if (listener != null) {
                listener.mNeedsToRecreate = true;
            }
        }
    }
}
