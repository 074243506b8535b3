/*
 * Small helpers used across the keyboard: dp to pixel conversion, colour shading, the bottom
 * padding, the app's preferences, finding the activity behind a context, string lookup by name and
 * a subtype's locale.
 */
package helium314.keyboard.latin.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodSubtype
import helium314.keyboard.latin.settings.Settings
import java.util.Locale

/**
 * Truncates toward zero; for example, 11dp at density 2.75 is 30.25 and gives 30.
 */
fun Int.dpToPx(resources: Resources): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), resources.displayMetrics).toInt()

// the plain form, as HandwritingView and VoiceInputView call it
@JvmName("dpToPxOf")
fun dpToPx(dp: Int, resources: Resources): Int = dp.dpToPx(resources)

/** A lighter shade of a dark colour, a darker shade of a light one; [brighten] flips the direction. */
fun brightenOrDarken(color: Int, brighten: Boolean): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(color, hsv)
    // Works on the HSV value channel. With brighten true a dark colour goes up and a light one
    // down; with false it is the reverse. For example, V 0.3 with brighten true becomes 0.42. The
    // result is clamped to 0..1 and alpha is kept.
    val up = (hsv[2] < 0.5f) == brighten
    hsv[2] = if (up) (hsv[2] + 0.12f).coerceAtMost(1f) else (hsv[2] - 0.12f).coerceAtLeast(0f)
    return Color.HSVToColor(Color.alpha(color), hsv)
}

/** The padding the keyboard keeps below its keys (bottom padding scale); panels leave it out too. */
fun View.keyboardBottomPadding(): Int =
    (Settings.getValues().mBottomPaddingScale * 8 * resources.displayMetrics.density).toInt()

/**
 * Uses the file name that Android's default shared preferences use, so both read and write the
 * same values.
 */
fun Context.prefs(): SharedPreferences = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)

/**
 * Walks the baseContext chain until a context is not a ContextWrapper, and returns the first
 * Activity met or null.
 */
fun Context.getActivity(): Activity? = generateSequence(this) { (it as? ContextWrapper)?.baseContext }
    .filterIsInstance<Activity>().firstOrNull()

@JvmName("getActivityOf")
fun getActivity(context: Context): Activity? = context.getActivity()

/** The string resource [prefix] + [name], or [name] itself where there is none. */
fun getStringResourceOrName(name: String, prefix: String, context: Context): String {
    // getIdentifier returns 0 where no such resource exists. For example, prefix "theme_name_" and
    // name "blue" look up theme_name_blue.
    val id = context.resources.getIdentifier(prefix + name, "string", context.packageName)
    return if (id == 0) name else context.getString(id)
}

/**
 * An empty language tag falls back to the older locale string with underscores turned into
 * hyphens, so "cs_CZ" reads as "cs-CZ".
 */
fun InputMethodSubtype.locale(): Locale = Locale.forLanguageTag(languageTag.ifEmpty { locale.replace('_', '-') })
