/*
 * Shows the system input method picker over this activity and closes once the user has dealt with
 * it. Gaining window focus schedules a request after 150 ms, and each request opens the picker and
 * schedules a check 500 ms later. Losing focus after a request marks the picker as shown and
 * cancels the check. Regaining focus after that finishes the activity, as does stopping it.
 */
package helium314.keyboard.latin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardPickerActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable askRunnable = () -> { askForPicker(); };
    // re-opens the picker if it did not show up, giving up after a few attempts
    public final Runnable checkRunnable = () -> {
        if (!this.pickerShown && !isFinishing()) {
            if (this.requests < 3)
                askForPicker();
            else
                finish();
        }
    };
    public boolean requested;
    public boolean pickerShown;
    public int requests;

    public final void askForPicker() {
        // Requests only while focused, since the picker needs a visible window to attach to.
        if (isFinishing() || !hasWindowFocus()) return;
        requested = true;
        requests++;
        final InputMethodManager imm = getSystemService(InputMethodManager.class);
        imm.showInputMethodPicker();
        handler.postDelayed(checkRunnable, 500);
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();
        finish();
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Cancels any pending ask so that quick focus changes leave at most one scheduled.
        handler.removeCallbacks(askRunnable);
        if (hasFocus) {
            if (pickerShown) {
                finish();
                return;
            }
            handler.postDelayed(askRunnable, 150);
        } else if (requested) {
            pickerShown = true;
            handler.removeCallbacks(checkRunnable);
        }
    }
}
