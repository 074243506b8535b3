package helium314.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import helium314.keyboard.keyboard.Key
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.common.Constants
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

/**
 * Does the host's part under Robolectric, as Android would: an app's activity with a text field, the keyboard
 * service started for it, its input view shown below the field and the field's InputConnection handed over.
 */
class ImeHost(configure: EditText.() -> Unit = {}) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val field = EditText(activity).apply(configure)
    val ime: LatinIME = Robolectric.buildService(LatinIME::class.java).create().get().also {
        // on a device the service's inflater is bound to the service (its context's outer context), as views expect
        ReflectionHelpers.setField(it, "mInflater", it.layoutInflater.cloneInContext(it))
    }
    val inputView: View = ime.onCreateInputView()

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(inputView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        field.requestFocus()
        startInput()
    }

    /** What the system does when the field gains focus: the field's connection goes to the service. */
    fun startInput() {
        val info = EditorInfo().apply { packageName = activity.packageName }
        val ic = field.onCreateInputConnection(info)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", ClassParameter(InputConnection::class.java, ic),
            ClassParameter(EditorInfo::class.java, info), ClassParameter(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(info, false)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val keyboardView get() = KeyboardSwitcher.getInstance().mKeyboardView!!

    fun touch(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun tapKey(key: Key) = keyboardView.let {
        touch(it, it.paddingLeft + key.x + key.width / 2f, it.paddingTop + key.y + key.height / 2f)
    }

    fun key(code: Int): Key? = KeyboardSwitcher.getInstance().getKeyboard()!!.getKey(code)

    /** Types [text] by touches on the keyboard view, with shift for capitals and the numpad for digits. */
    fun type(text: String) {
        for (c in text) {
            val code = if (c == '\n') Constants.CODE_ENTER else c.code
            val keyboard = KeyboardSwitcher.getInstance().getKeyboard()!!
            if (keyboard.getKey(code) == null)
                tapKey(keyboard.getKey(if (c.isDigit() || keyboard.layout == "numpad") Constants.CODE_SYMBOL_ALPHA else Constants.CODE_SHIFT)!!)
            tapKey(key(code) ?: error("no key for '$c'"))
        }
    }

    /** Draws [view] as it is laid out into target/[name]. */
    fun png(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
