package okio;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;

/** R8's home for the app's permission check. */
public final class _Util {
    /** Whether every one of {@code permissions} is granted to {@code context}. */
    public static boolean checkAllPermissionsGranted(Context context, String... permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }
}
