package androidx.compose.material3

import androidx.compose.runtime.Composer
import helium314.keyboard.settings.screens.composed

/** The compiled-form Text call of the app's settings rows; every argument but [text] is left at its default there. */
fun Text(
    text: String, modifier: Any?, color: Long, fontSize: Long, fontStyle: Any?, fontWeight: Any?, letterSpacing: Long,
    textDecoration: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: Any?,
    composer: Composer, changed: Int, changed1: Int, defaults: Int,
) = composed(composer) { Text(text) }
