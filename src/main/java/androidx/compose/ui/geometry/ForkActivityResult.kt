/*
 * Forwards a launcher request that arrives with an explicit Composer to activity-compose's
 * rememberLauncherForActivityResult, run through composed with that Composer. The wildcard
 * contract and callback are cast to Any? types, which the file-wide suppression of unchecked-cast
 * warnings covers.
 */
@file:Suppress("UNCHECKED_CAST")

package androidx.compose.ui.geometry

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composer
import helium314.keyboard.settings.screens.composed

/** R8's home for the app's compiled-form call: hands on to activity-compose's rememberLauncherForActivityResult. */
fun rememberLauncherForActivityResult(contract: ActivityResultContract<*, *>, onResult: kotlin.jvm.functions.Function1<*, *>, composer: Composer): ManagedActivityResultLauncher<Any?, Any?> =
    composed(composer) {
        androidx.activity.compose.rememberLauncherForActivityResult(contract as ActivityResultContract<Any?, Any?>, onResult as (Any?) -> Unit)
    }
