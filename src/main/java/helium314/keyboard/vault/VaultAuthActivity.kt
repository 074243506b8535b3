package helium314.keyboard.vault

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.util.Log
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import cz.adamhorak.klavesnice.verejna.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Reports the prompt's outcome once: the first of error, success or cancel wins. */
fun authenticateFinish(called: Ref.BooleanRef, onResult: (Boolean) -> Unit, ok: Boolean) {
    if (called.element) return
    called.element = true
    onResult(ok)
}

object VaultAuth {
    /** Shows the biometric prompt; true after a successful unlock. */
    suspend fun await(activity: Activity): Boolean = suspendCancellableCoroutine { cont ->
        val signal = CancellationSignal()
        cont.invokeOnCancellation(VaultAuthCancelHandler(signal))
        authenticate(activity, signal, VaultAuthResume(cont))
    }

    fun authenticate(activity: Activity, signal: CancellationSignal, onResult: (Boolean) -> Unit) {
        val called = Ref.BooleanRef()
        val builder = VaultAuthApi.newBuilder(activity).setTitle(activity.getString(R.string.fork_vault_title))
        VaultAuthApi.setSubtitle(builder, activity.getString(R.string.fork_vault_unlock))
        // the vault key opens only after a strong biometric
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        builder.setNegativeButton(activity.getString(R.string.fork_vault_cancel), activity.mainExecutor) { _, _ ->
            authenticateFinish(called, onResult, false)
        }
        builder.build().authenticate(signal, activity.mainExecutor, VaultAuthPromptCallback(called, onResult))
    }
}

/**
 * Odemčení trezoru a pak podle `fork_vault_mode`: `fill` vrátí sadu se jménem a heslem záznamu, `pick` nechá
 * záznam vybrat, `save` se nejdřív zeptá a uloží čekající přihlašovací údaje, nebo web či aplikaci zakáže.
 */
class VaultAuthActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        if (intent.getStringExtra("fork_vault_mode") == "save") askSave() else unlock()
    }

    /**
     * The save confirmation: save after the unlock, never for the pending save's site or app (no unlock: no secret is
     * written), or nothing.
     */
    private fun askSave() {
        PendingSave.purge()
        val token = intent.getStringExtra("fork_vault_token")
        val c = token?.let { PendingSave.items[it] }?.candidate ?: return finish()
        val name = c.webDomain ?: c.pkg ?: return finish()
        val isSite = c.webDomain != null
        AlertDialog.Builder(this).setTitle(R.string.fork_vault_save_question).setMessage(name)
            .setPositiveButton(R.string.fork_vault_save) { _, _ -> unlock() }
            .setNeutralButton(if (isSite) R.string.fork_vault_never_site else R.string.fork_vault_never_app) { _, _ ->
                val store = VaultStore.get(this)
                try {
                    store.withLock(`VaultStore$$ExternalSyntheticLambda17`(0, store, `VaultStore$$ExternalSyntheticLambda16`(if (isSite) 0 else 1, name, true)))
                } catch (e: VaultException) {
                    Log.w("VaultAuth", "never-list not saved", e)
                }
                PendingSave.items.remove(token)
                finish()
            }
            .setNegativeButton(R.string.fork_vault_cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun unlock() {
        lifecycleScope.launch {
            if (!VaultStore.isSupported() || !VaultAuth.await(this@VaultAuthActivity)) return@launch finish()
            try {
                proceed(VaultStore.get(this@VaultAuthActivity))
            } catch (e: VaultException) {
                Log.w("VaultAuth", "vault not usable", e)
                finish()
            }
        }
    }

    private fun proceed(store: VaultStore) {
        when (intent.getStringExtra("fork_vault_mode")) {
            "fill" -> answer(store, intent.getStringExtra("fork_vault_entry"))
            "pick" -> {
                val entries = store.snapshot().entries.sortedBy { it.title.lowercase() }
                if (entries.isEmpty()) return finish()
                AlertDialog.Builder(this).setTitle(R.string.fork_vault_title)
                    .setItems(entries.map { "${it.title} · ${it.username}" }.toTypedArray()) { _, i -> answer(store, entries[i].id) }
                    .setOnCancelListener { finish() }
                    .show()
            }
            "save" -> { save(store); finish() }
            else -> finish()
        }
    }

    /** Answers the framework with the entry's username and password for the form's fields. */
    private fun answer(store: VaultStore, id: String?) {
        val e = store.snapshot().entries.firstOrNull { it.id == id } ?: return finish()
        val password = store.secret(e.id).first
        val row = RemoteViews(packageName, R.layout.fork_vault_dataset).apply {
            setTextViewText(R.id.fork_vault_row_title, e.title)
            setTextViewText(R.id.fork_vault_row_subtitle, e.username)
        }
        val dataset = Dataset.Builder(row)
        @Suppress("DEPRECATION")
        fun ids(key: String) = intent.getParcelableArrayListExtra<AutofillId>(key).orEmpty()
        ids("fork_vault_user_ids").forEach { dataset.setValue(it, AutofillValue.forText(e.username)) }
        ids("fork_vault_pass_ids").forEach { dataset.setValue(it, AutofillValue.forText(password)) }
        store.touch(e.id)
        setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset.build()))
        finish()
    }

    /** Stores the pending login: as the new password of the entry with its username and site or app, else as a new entry. */
    private fun save(store: VaultStore) {
        PendingSave.purge()
        val c = PendingSave.items.remove(intent.getStringExtra("fork_vault_token") ?: return)?.candidate ?: return
        val password = String(c.password)
        val signatures = c.pkg?.let { sha256(packageManager, it) }.orEmpty()
        val match = store.snapshot().entries.firstOrNull {
            it.username == c.username && (c.webDomain != null && it.hosts.any { h -> Domains.sameSite(h, c.webDomain) } ||
                c.pkg != null && it.packages.containsKey(c.pkg) &&
                it.packages[c.pkg].let { s -> s == null || s in signatures })
        }
        if (match != null) {
            store.setPassword(match.id, password)
        } else {
            val label = c.pkg?.let { p -> runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(p, 0)).toString() }.getOrDefault(p) }
            val packages = c.pkg?.let { mapOf(it to signatures.firstOrNull()) }.orEmpty()
            store.add(NewEntry(c.webDomain ?: label.orEmpty(), c.username, password, "", listOfNotNull(c.webDomain), packages))
        }
        setResult(RESULT_OK)
        Toast.makeText(this, R.string.fork_vault_saved, Toast.LENGTH_SHORT).show()
    }
}
