/*
 * One ActivityResultContract type serves two launchers, taking and returning Any?. Every call is
 * passed to OpenDocument or RequestPermission, chosen once by classId, and the companion offers a
 * Composer-taking stringResource that runs the Compose one through composed.
 */
package helium314.keyboard.settings.screens

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composer

/**
 * Activity result contracts by [classId]: case 0 opens a CSV file (input: its MIME types, output: its Uri or null),
 * case 1 asks for a permission (input: its name, output: granted).
 */
class OpenCsvWithDelete(private val classId: Int) : ActivityResultContract<Any?, Any?>() {
    /**
     * Any classId other than 0 gives RequestPermission; the unchecked cast holds because the two
     * differ only in erased generic types.
     */
    @Suppress("UNCHECKED_CAST")
    private val contract = (if (classId == 0) ActivityResultContracts.OpenDocument() else ActivityResultContracts.RequestPermission())
        as ActivityResultContract<Any?, Any?>

    override fun createIntent(context: Context, input: Any?): Intent = contract.createIntent(context, input)

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? = contract.getSynchronousResult(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = contract.parseResult(resultCode, intent)

    companion object {
        @JvmStatic fun stringResource(id: Int, composer: Composer): String =
            composed(composer) { androidx.compose.ui.res.stringResource(id) }
    }
}
