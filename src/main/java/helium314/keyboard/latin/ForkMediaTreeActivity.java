/*
 * Opens the system folder picker at a fixed sticker folder on primary external storage and keeps
 * read access to the tree the user chooses. On success it saves the URI under "tree" in
 * ForkMedia.waPrefs, releases the grant on an earlier, different tree, clears ForkMedia's sticker
 * cache and thumbnails, and calls ForkMedia.onChanged with STICKER. Every path ends in finish, so
 * the activity lives only for one pick.
 */
package helium314.keyboard.latin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cz.adamhorak.klavesnice.verejna.R;

import helium314.keyboard.latin.utils.Log;

/**
 * Chooses the WhatsApp sticker folder via the system folder picker, opened at the usual
 * location.
 */
public final class ForkMediaTreeActivity extends Activity {

    /**
     * Request code checked in onActivityResult so results of other requests are ignored.
     */
    private static final int REQUEST = 2;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated, so the picker is not launched a second time
        // while the first result is pending.
        if (savedInstanceState != null) return;
        // The initial URI only sets where the picker opens; the user can still choose any folder.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document"
                    + "/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F"
                    + "WhatsApp%20Stickers"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // If starting the picker throws, the activity logs it and finishes without storing
        // anything.
        try {
            startActivityForResult(intent, REQUEST);
        } catch (final Exception e) {
            Log.w("ForkMedia", "no folder picker available", e);
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    @Nullable final Intent data) {
        // A cancel, a foreign request code or an empty result ends the activity and leaves the
        // stored folder unchanged.
        if (requestCode != REQUEST || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            finish();
            return;
        }
        final Uri tree = data.getData();
        final Context app = getApplicationContext();
        final ContentResolver resolver = app.getContentResolver();
        try {
            // A persisted grant keeps read access across restarts; if it cannot be taken, nothing
            // is stored.
            resolver.takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (final Exception e) {
            Log.w("ForkMedia", "could not keep the permission for " + tree, e);
            Toast.makeText(app, R.string.fork_media_wa_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final SharedPreferences prefs = ForkMedia.waPrefs(app);
        if (prefs != null) {
            final String old = prefs.getString("tree", null);
            // The new URI is saved before the old grant is released, and the release happens only
            // when the two differ, so picking the same folder again keeps its grant.
            prefs.edit().putString("tree", tree.toString()).apply();
            if (old != null && !Uri.parse(old).equals(tree)) {
                try {
                    resolver.releasePersistableUriPermission(Uri.parse(old),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (final Throwable ignored) {}
            }
            // Cached sticker data and thumbnails belong to the previous folder, so they are
            // dropped before listeners are told.
            ForkMedia.waCache = null;
            ForkMedia.waThumbs.evictAll();
            final var cb = ForkMedia.onChanged;
            if (cb != null) cb.invoke(ForkMedia.Kind.STICKER);
        } else {
            // Without preferences the choice cannot be saved, and the user sees the failure toast.
            Toast.makeText(app, R.string.fork_media_wa_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
