/*
 * Draws the rows of a settings screen with Jetpack Compose. Each instance is bound to one integer
 * at construction and acts as a composable body with three untyped parameters; invoke picks the
 * branch for that integer. Most branches take a Setting, the composer and a flag word, decide from
 * the flags and composer.changed whether to draw or skip, then call a switch, list or slider
 * preference with a default value. Branch 13 builds a slider whose label comes from another
 * instance with id 18, which returns a String rather than Unit. Remembered handlers and the
 * contacts permission state live in the composer's slots and are read back by position, so the
 * order of those calls must stay fixed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package helium314.keyboard.settings.screens

import androidx.compose.runtime.MutableState
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.settings.Setting

/**
 * classId is fixed at construction and selects the branch on every call. Each branch casts p1, p2
 * and p3 to the types it expects, so passing the wrong argument types fails with
 * ClassCastException. Any value not matched by a numbered branch, including negatives, reaches the
 * last branch.
 */
class ToolbarScreenLambda(private val classId: Int) : kotlin.jvm.functions.Function3<Any?, Any?, Any?, Any?> {
    /**
     * Every branch returns Unit except branch 18, which returns the slider label as a String. The
     * caller must treat the result to match the id it constructed.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (this.classId) {
            // Toolbar mode picker: a list preference whose choices are built from every
            // ToolbarMode entry, in enum order.
            0 -> {
                val setting = p1 as Setting<*>
                // p2 must be a ComposerImpl, because its remember, group and skip methods are
                // called directly.
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                // Bits 1 and 2 (mask 6) carry the setting's change state from the caller. When
                // both are 0 the state is unknown, so composer.changed compares the setting with
                // its slot and records 4 for changed or 2 for unchanged. For example, i = 0 with
                // an equal setting gives flags = 2.
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                // The body runs unless the masked flags equal 18. That requires bit 4 set, the
                // setting marked unchanged (2) and bit 0 clear. With i = 16 and an equal setting,
                // flags becomes 18 and the row may be skipped; with i = 0 the result is 2, so it
                // runs.
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    val context = composer.consume(androidx.compose.ui.platform.LocalContext) as android.content.Context
                    val modes = helium314.keyboard.latin.utils.ToolbarMode.entries
                    // Sized to the number of modes, so the list is allocated once while it is
                    // filled.
                    val choices = ArrayList<kotlin.Pair<String, String>>(modes.size)
                    for (mode in modes) {
                        // Each pair holds the text looked up from the lowercased mode name with
                        // the toolbar_mode_ prefix first, and the exact enum name second.
                        choices.add(
                            kotlin.Pair(
                                helium314.keyboard.latin.utils.getStringResourceOrName(
                                    mode.name.lowercase(), "toolbar_mode_", context
                                ),
                                mode.name
                            )
                        )
                    }
                    // The change handler is created only when the slot still holds Composer.Empty,
                    // which happens on the first pass. Later passes hand ListPreference the same
                    // instance.
                    var onChanged = composer.rememberedValue()
                    if (onChanged == androidx.compose.runtime.Composer.Companion.Empty) {
                        onChanged = DebugScreenLambda6(16)
                        composer.updateRememberedValue(onChanged)
                    }
                    // Only the setting's bits (mask 14, bits 1 to 3) are copied from flags. The
                    // rest of the flag word and the trailing 8 are fixed for this call.
                    helium314.keyboard.settings.preferences.ListPreference(
                        setting,
                        choices,
                        "EXPANDABLE",
                        null,
                        onChanged as kotlin.jvm.functions.Function1<*, *>,
                        composer,
                        (flags and 14) or 24960,
                        8
                    )
                } else {
                    // When the body is not run, the composer must still be moved past this group's
                    // slots. Otherwise the next group would read slots that belong to this one.
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch with default true and both handler arguments null. The trailing 12 goes
            // with leaving out both the third and fourth arguments; branch 2 passes 8 when it
            // supplies the third, and branch 27 passes 4 when it supplies the fourth.
            1 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    // The 48 ORed in here is the same fixed value every plain switch in this file
                    // passes, except branch 27.
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Switch tied to the READ_CONTACTS permission. It keeps a permission state, an
            // activity-result callback and a click handler across passes, and gives the switch
            // that click handler, which holds the launcher.
            2 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    val context = composer.consume(androidx.compose.ui.platform.LocalContext) as android.content.Context
                    // getActivity finds the hosting activity from the context. When it is null, no
                    // row is drawn, even though the group was not skipped.
                    val activity = helium314.keyboard.latin.utils.getActivity(context)
                    if (activity != null) {
                        // Remembered values are matched to slots by position. These remembers and
                        // the launcher's own must therefore run in this order on every pass;
                        // adding a remember before them would shift which slot each one reads.
                        var readContactsEnabled = composer.rememberedValue()
                        if (readContactsEnabled == androidx.compose.runtime.Composer.Companion.Empty) {
                            // The permission is checked only when the slot is empty, which is the
                            // first pass. Later changes reach the switch only through writes to
                            // the stored state, which is handed to both the result callback and
                            // the click handler.
                            val hasPermission = okio._Util.checkAllPermissionsGranted(
                                activity, android.Manifest.permission.READ_CONTACTS
                            )
                            // Typed Boolean? so the stored state can also hold null as well as the
                            // check's result.
                            readContactsEnabled = androidx.compose.runtime.mutableStateOf<Boolean?>(hasPermission)
                            composer.updateRememberedValue(readContactsEnabled)
                        }
                        // The remembered object is cast back to MutableState so the same instance
                        // can be captured by both handlers below.
                        val readContactsState = readContactsEnabled as MutableState<Boolean?>
                        // A new contract object is built on every pass and given to the launcher
                        // together with the remembered callback.
                        val contract = OpenCsvWithDelete(1)
                        // the result callback is re-created when the activity or the setting changed
                        val callbackOutdated = composer.changedInstance(activity) or ((flags and 14) == 4)
                        var onResult = composer.rememberedValue()
                        // When both checks are false and a callback is stored, the old callback is
                        // kept.
                        if (callbackOutdated || onResult == androidx.compose.runtime.Composer.Companion.Empty) {
                            onResult = ForkMainScreenLambda11(activity, readContactsState, setting, 1)
                            composer.updateRememberedValue(onResult)
                        }
                        // The launcher comes through the composer and may be a different instance
                        // from the last pass; the check that follows detects that.
                        val launcher = androidx.compose.ui.geometry.rememberLauncherForActivityResult(
                            contract,
                            onResult as kotlin.jvm.functions.Function1<*, *>,
                            composer
                        )
                        // A new launcher instance forces a new click handler, because the handler
                        // holds the launcher it was created with.
                        val launcherChanged = composer.changedInstance(launcher)
                        var onEnableClick = composer.rememberedValue()
                        if (launcherChanged || onEnableClick == androidx.compose.runtime.Composer.Companion.Empty) {
                            onEnableClick = NavControllerLambda3(23, launcher, readContactsState)
                            composer.updateRememberedValue(onEnableClick)
                        }
                        // Default false. Only the fourth argument is left out here, which matches
                        // the trailing 8.
                        helium314.keyboard.settings.preferences.SwitchPreference(
                            setting as Setting<Boolean>,
                            false,
                            onEnableClick as kotlin.jvm.functions.Function1<*, *>,
                            null,
                            composer,
                            (flags and 14) or 48,
                            8
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch with default false and no handlers; same flag handling as branch 1.
            3 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Switch that adds an emoji dictionary warning. It takes only the setting, the
            // composer and the flags, so no default value or handlers are given.
            4 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    // The flag word is built as for the plain switches: the setting's bits from
                    // mask 14, ORed with 48.
                    helium314.keyboard.settings.preferences.SwitchPreferenceWithEmojiDictWarning(
                        setting as Setting<Boolean>,
                        composer,
                        (flags and 14) or 48
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default false.
            5 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Same emoji dictionary warning switch as branch 4, for whichever setting the caller
            // passes.
            6 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreferenceWithEmojiDictWarning(
                        setting as Setting<Boolean>,
                        composer,
                        (flags and 14) or 48
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default false.
            7 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            8 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            9 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default false.
            10 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            11 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            12 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Slider row. Its title and key are read from the setting, its default is 0.24 within
            // the range 0 to 1, and its label comes from a new instance with id 18.
            13 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    // Unlike the switch rows, this call passes a fixed flag word of 24576 and none
                    // of the setting's bits. The setting itself is not passed, only its title and
                    // key.
                    helium314.keyboard.settings.preferences.SliderPreference(
                        setting.title,
                        null,
                        setting.key,
                        ToolbarScreenLambda(18),
                        0.24f,
                        0.0f..1.0f,
                        null, null, null, composer, 24576, 450
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            14 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            15 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            16 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            17 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Label for the slider value. There is no flag check and p3 is not read; the branch
            // always builds and returns a String.
            18 -> {
                val value = p1 as kotlin.Float
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                // The group opened here must be closed by the composer.end call before returning.
                // Every case of the when below falls through to that call, so nothing may return
                // early in between.
                composer.startReplaceGroup(-386676293)
                val resId: Int
                val group: Int
                when {
                    // The ranges are tested in order, so 0.4 itself counts as modest and the
                    // second range catches only values above 0.4 up to 0.8. Anything above 0.8,
                    // and any negative or NaN value, gets the very aggressive text.
                    value in 0.0f..0.4f -> {
                        // Each case uses its own group key, so text read in different cases keeps
                        // separate slots.
                        group = 2066239705
                        resId = R.string.auto_correction_threshold_mode_modest
                    }
                    value in 0.0f..0.8f -> {
                        group = 2066242877
                        resId = R.string.auto_correction_threshold_mode_aggressive
                    }
                    else -> {
                        group = 2066245922
                        resId = R.string.auto_correction_threshold_mode_very_aggressive
                    }
                }
                // The number is cut to three decimals, not rounded. For example, 0.2456 becomes
                // 245.6, then 245 after toInt, then 0.245, and the text reads 0.245 followed by
                // the mode text in parentheses.
                val text = "${(value * 1000.0f).toInt() / 1000.0f} (" +
                        helium314.keyboard.latin.common.Colors._CC.m(composer, group, resId, composer, false) +
                        ")"
                // Closes the replace group started at the top of this branch.
                composer.end(false)
                return text
            }
            // Plain switch, default true.
            19 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            20 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default false.
            21 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            22 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default false.
            23 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            24 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Row content that shows the fork_shortcuts_add text. It receives a RowScope instead
            // of a Setting, so there is no changed() check and the flags are tested with mask 17
            // against 16.
            25 -> {
                val scope = p1 as androidx.compose.foundation.layout.RowScope
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                if (composer.shouldExecute(i and 1, (i and 17) != 16)) {
                    // Every optional Text argument is given as a zero or null placeholder. The
                    // final 262142 is fixed, so only the string and the composer come from this
                    // call.
                    androidx.compose.material3.Text(
                        OpenCsvWithDelete.stringResource(
                            R.string.fork_shortcuts_add, composer
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 262142
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Row content showing the fork_b_add_variant text, with the same flag test and Text
            // call as branch 25.
            26 -> {
                val scope = p1 as androidx.compose.foundation.layout.RowScope
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                if (composer.shouldExecute(i and 1, (i and 17) != 16)) {
                    androidx.compose.material3.Text(
                        OpenCsvWithDelete.stringResource(
                            R.string.fork_b_add_variant, composer
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 262142
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Switch with default false. Its flag word ORs in 3120 rather than 48, and the
            // trailing 4 goes with the fourth argument being supplied.
            27 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    // The change handler is created once and keeps its identity. This is the
                    // only plain switch here that passes one, as its fourth argument.
                    var onCheckedChange = composer.rememberedValue()
                    if (onCheckedChange == androidx.compose.runtime.Composer.Companion.Empty) {
                        onCheckedChange = DebugScreenLambda6(17)
                        composer.updateRememberedValue(onCheckedChange)
                    }
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        false,
                        null,
                        onCheckedChange as kotlin.jvm.functions.Function1<*, *>,
                        composer,
                        (flags and 14) or 3120,
                        4
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            // Plain switch, default true.
            28 -> {
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            else -> {
                // Fallback for any classId not matched above, including ids above 28 and negative
                // ids: a plain switch with default true.
                val setting = p1 as Setting<*>
                val composer = p2 as androidx.compose.runtime.ComposerImpl
                val i = p3 as Int
                var flags = i
                if ((i and 6) == 0) {
                    flags = flags or if (composer.changed(setting)) 4 else 2
                }
                if (composer.shouldExecute(flags and 1, (flags and 19) != 18)) {
                    helium314.keyboard.settings.preferences.SwitchPreference(
                        setting as Setting<Boolean>,
                        true,
                        null,
                        null,
                        composer,
                        (flags and 14) or 48,
                        12
                    )
                } else {
                    // Skips this row's slots when nothing changed, as in every other Setting
                    // branch.
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
        }
    }
}
