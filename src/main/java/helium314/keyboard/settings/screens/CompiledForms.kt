/*
 * Adapters between calls that pass a Composer explicitly and ordinary composables, plus small
 * Function1 callbacks picked by a class id. composed runs a composable lambda within the given
 * composer and hands back its result. The ComposerImpl extensions reorder arguments and choose
 * between ending a node and ending a replace group. The permission pair can share one
 * MutableState<Boolean?>: the switch callback asks for contacts access while it is not true, and
 * the result callback stores the answer and turns the setting on when access is granted.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalComposeApi::class)

package helium314.keyboard.settings.screens

import android.Manifest
import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.Setting

/** Runs the source-form composable [content] for a compiled-form call that hands over its own [composer]. */
internal fun <T> composed(composer: Composer, content: @Composable () -> T): T {
    var result: Any? = null
    // At run time a @Composable () -> Unit is a function of (Composer, Int), so calling it that
    // way runs content inside the caller's composition; result is filled in before the cast below.
    val c: @Composable () -> Unit = { result = content() }
    (c as (Composer, Int) -> Unit)(composer, 1)
    return result as T
}

// the compiled forms' argument order and the runtime's private end(isNode)
internal fun ComposerImpl.shouldExecute(flags: Int, parametersChanged: Boolean) = shouldExecute(parametersChanged, flags)
internal fun ComposerImpl.end(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()

/** Change callbacks that need nothing beyond the saved preference: the keyboard reads it when it next starts input. */
class DebugScreenLambda6(private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = Unit
}

/** Case 23: a switch turned on first asks for the contacts permission, unless [granted] already holds it. */
class NavControllerLambda3(private val classId: Int, private val launcher: Any, private val granted: MutableState<Boolean?>) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Both null (not yet asked) and false count as not granted; switching off never asks and
        // yields true.
        if (p1 as Boolean && granted.value != true) {
            (launcher as androidx.activity.result.ActivityResultLauncher<String>).launch(Manifest.permission.READ_CONTACTS)
            return false
        }
        return true
    }
}

/** Case 1: the permission's answer; once granted, [setting] is switched on. */
class ForkMainScreenLambda11(private val activity: Activity, private val granted: MutableState<Boolean?>, private val setting: Setting<*>, private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        granted.value = p1 as Boolean
        // A refusal writes nothing, so the setting keeps its stored value.
        if (p1) activity.prefs().edit { putBoolean(setting.key, true) }
        return Unit
    }
}
