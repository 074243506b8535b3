package helium314.keyboard.settings.screens

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composer

/** Activity result contracts by [classId]; case 1 asks for a permission (input: its name, output: granted). */
class OpenCsvWithDelete(private val classId: Int) : ActivityResultContract<Any?, Any?>() {
    private val permission = ActivityResultContracts.RequestPermission()

    override fun createIntent(context: Context, input: Any?): Intent = permission.createIntent(context, input as String)

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? =
        permission.getSynchronousResult(context, input as String)?.let { SynchronousResult(it.value) }

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = permission.parseResult(resultCode, intent)

    companion object {
        @JvmStatic fun stringResource(id: Int, composer: Composer): String =
            composed(composer) { androidx.compose.ui.res.stringResource(id) }
    }
}
