/*
 * Answers the system's autofill requests by offering locked entries from the vault, and answers
 * save requests by handing new credentials to VaultAuthActivity for confirmation. On fill, the
 * service parses the last screen and refuses never-listed targets, browsers without a recognisable
 * domain and plain http outside local networks. It then scores vault entries by domain, or by
 * package and signature, and turns the best ones into datasets. Each dataset carries the form's
 * field ids in an authentication intent, so values are only filled after unlocking. On save, the
 * candidate waits in PendingSave under a random token. The shared counter codes gives every
 * PendingIntent its own request code.
 */
package helium314.keyboard.vault

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.InlinePresentation
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.view.autofill.AutofillId
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.RemoteViews

import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi

import cz.adamhorak.klavesnice.verejna.R

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Systémová služba automatického vyplňování. Nabízí jen zamčené sady – heslo se vyplní
 * až po odemčení ve [VaultAuthActivity], tato služba ho sama nikdy nevkládá do pole.
 */
class ForkAutofillService : AutofillService() {

    override fun onFillRequest(request: FillRequest, cancel: CancellationSignal, callback: FillCallback) {
        // Každá chyba musí skončit prázdnou odpovědí, nikdy pádem celé služby.
        val response = try { buildResponse(request) } catch (e: Throwable) { null }
        // A null response tells the framework there is nothing to offer for this request.
        callback.onSuccess(response)
    }

    /**
     * Inline suggestions and the dataset layout used below need API 30 (R), so older systems get
     * no response at all.
     */
    fun buildResponse(request: FillRequest): FillResponse? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val store = VaultStore.get(this)
        if (!VaultStore.isSupported()) return null

        // The last fill context is the screen that is current now; earlier contexts belong to
        // earlier screens of the same session.
        val ctx = request.fillContexts.lastOrNull() ?: return null
        val structure = ctx.structure ?: return null
        val form = parse(structure)
        val pkg = form.pkg
        if (form.usernameIds.isEmpty() && form.passwordIds.isEmpty()) return null

        // Vlastní aplikaci vyplňujeme jen v ladicím sestavení.
        if (pkg == packageName && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null

        // Bez čitelného trezoru není co nabízet.
        val meta = try { store.snapshot() } catch (_: VaultException) { return null }

        // Browsers are matched by the page's host, native apps by their package name.
        val isBrowser = Browsers.isBrowser(pkg)
        val host: String? = if (isBrowser) Domains.hostOf(form.webDomain) else null
        // Prohlížeč bez rozpoznatelné domény = žádná nabídka.
        if (isBrowser && host == null) return null

        // Zakázané domény a aplikace se nevyplňují.
        if (host != null && meta.neverHosts.any { Domains.sameSite(it, host) }) return null
        if (pkg != null && !isBrowser && pkg in meta.neverPackages) return null

        // Nešifrované http jen na loopbacku, v lokálních doménách a v privátních IPv4 sítích
        // (127.*, 10.*, 192.168.*, 172.16–31.*).
        if (isBrowser && form.webScheme.equals("http", ignoreCase = true) && host != null) {
            // Names such as "printer.lan" or "nas.home.arpa" pass without any address check;
            // "[::1]" is the bracketed IPv6 loopback form.
            val localName = host == "localhost"
                || host.endsWith(".localhost")
                || host.endsWith(".local")
                || host.endsWith(".lan")
                || host.endsWith(".home.arpa")
                || host == "[::1]"
            if (!localName) {
                if (!Domains.ipv4.matches(host)) return null
                val octets = host.split('.').mapNotNull { it.toIntOrNull() }
                // Requires exactly four numeric parts before the octets are indexed below.
                if (octets.size != 4) return null
                val first = octets[0]
                if (first != 127 && first != 10 && !(first == 192 && octets[1] == 168)) {
                    if (first != 172) return null
                    if (octets[1] !in 16..31) return null
                }
            }
        }

        // Podpisy cílové aplikace jen u nativní aplikace – prohlížeč se páruje podle domény.
        val targetSigs = if (!isBrowser && pkg != null) sha256(packageManager, pkg) else null
        // Turned into a set so that a stored signature can be looked up directly among the
        // target's SHA-256 signatures.
        val sigSet = targetSigs?.toSet()

        // Skóre záznamu: shoda domény, u aplikace bez domény shoda balíčku (a podpisu, je-li uložen).
        val found = ArrayList<VaultMatcher.Match>()
        for (entry in meta.entries) {
            var score = 0
            if (host != null) {
                // The entry keeps its best domain score across all of its stored hosts.
                for (h in entry.hosts) score = maxOf(score, Domains.score(h, host))
            }
            if (host == null && pkg != null && !Browsers.isBrowser(pkg) && entry.packages.containsKey(pkg)) {
                val sig = entry.packages[pkg]
                if (sig == null) {
                    // A package stored without a signature matches on the name alone with score 4.
                    // A stored signature must be one of the installed app's signatures; on a
                    // mismatch this check adds nothing.
                    score = maxOf(score, 4)
                } else if (sigSet != null && sig in sigSet) {
                    score = maxOf(score, 4)
                }
            }
            if (score > 0) found.add(VaultMatcher.Match(entry, score))
        }
        // Higher scores come first, and ties go to the larger lastUsed value.
        val matches = found.sortedWith(
            compareByDescending<VaultMatcher.Match> { it.score }.thenByDescending { it.entry.lastUsed }
        )

        val passIds = form.passwordIds
        val userIds = form.usernameIds
        // Every dataset covers both username and password fields, so one choice fills the whole
        // form.
        val allIds = ArrayList(userIds + passIds)
        val inlineRequest = request.inlineSuggestionsRequest

        val responseBuilder = FillResponse.Builder()
        var added = 0
        // At most four entries are offered. added is the position of the suggestion, which
        // inline() uses to pick a presentation spec and to check against the keyboard's limit.
        for (m in matches.take(4)) {
            val e = m.entry
            val title = e.title.ifBlank { e.username }
            // The subtitle falls back to a "locked" label when the entry has no username.
            val subtitle = e.username.ifBlank { getString(R.string.fork_vault_dataset_locked) }
            val intent = Intent(this, VaultAuthActivity::class.java)
                .putExtra("fork_vault_mode", "fill")
                .putExtra("fork_vault_entry", e.id)
            responseBuilder.addDataset(
                lockedDataset(intent, form, host, allIds, title, subtitle, inline(inlineRequest, added, title, subtitle))
            )
            added += 1
        }
        // Without any match a single dataset is still shown, and it lets the user pick an entry
        // after unlocking.
        if (matches.isEmpty()) {
            // Žádná shoda: nabídneme výběr záznamu po odemčení.
            val t = getString(R.string.fork_vault_title)
            val s = getString(R.string.fork_vault_dataset_pick)
            val intent = Intent(this, VaultAuthActivity::class.java)
                .putExtra("fork_vault_mode", "pick")
            responseBuilder.addDataset(lockedDataset(intent, form, host, allIds, t, s, inline(inlineRequest, 0, t, s)))
            added += 1
        }
        // Uložení nabízíme jen u formuláře s polem pro heslo.
        if (passIds.isNotEmpty()) {
            val saveTypes = if (userIds.isNotEmpty()) {
                SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME
            } else {
                SaveInfo.SAVE_DATA_TYPE_PASSWORD
            }
            val sb = SaveInfo.Builder(saveTypes, passIds.toTypedArray())
                .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
            // The username is optional, so a form where only the password was typed can still be
            // saved.
            if (userIds.isNotEmpty()) sb.setOptionalIds(userIds.toTypedArray())
            responseBuilder.setSaveInfo(sb.build())
        }
        if (added == 0 && passIds.isEmpty()) return null
        return responseBuilder.build()
    }

    // Inline návrh ve stylu v1 knihovny androidx.autofill; jinak null.
    fun inline(req: InlineSuggestionsRequest?, idx: Int, title: String, subtitle: String): InlinePresentation? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || req == null) return null
        return try {
            val specs = req.inlinePresentationSpecs
            // Gives no inline suggestion when idx is at or beyond the limit of the request.
            if (specs.isEmpty() || idx >= req.maxSuggestionCount) return null
            // When there are fewer specs than suggestions, the last spec is reused; with two
            // specs, idx 3 uses specs[1].
            val spec = specs[idx.coerceAtMost(specs.size - 1)]
            // Only the v1 inline UI is built, so a style without that version falls back to the
            // dropdown row alone.
            if (UiVersions.INLINE_UI_VERSION_1 !in UiVersions.getVersions(spec.style)) return null
            val pending = PendingIntent.getActivity(
                this, codes.getAndIncrement(),
                Intent(this, VaultAuthActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            val content = InlineSuggestionUi.newContentBuilder(pending)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setContentDescription(title)
                .build()
            // false marks the suggestion as not pinned.
            InlinePresentation(content.slice, spec, false)
        } catch (_: Throwable) { null }
    }

    // Zamčená sada – hodnoty polí dodá až VaultAuthActivity po odemčení.
    fun lockedDataset(
        intent: Intent,
        form: ParsedForm,
        host: String?,
        ids: ArrayList<AutofillId>,
        title: String,
        subtitle: String,
        inlinePres: InlinePresentation?,
    ): Dataset {
        // putExtra changes and returns the same Intent, so the caller's intent carries these
        // extras as well. VaultAuthActivity reads them to know which fields to fill.
        val authIntent = intent
            .putParcelableArrayListExtra("fork_vault_user_ids", ArrayList(form.usernameIds))
            .putParcelableArrayListExtra("fork_vault_pass_ids", ArrayList(form.passwordIds))
            .putExtra("fork_vault_pkg", form.pkg)
            .putExtra("fork_vault_host", host)
        val authPending = PendingIntent.getActivity(
            this, codes.getAndIncrement(), authIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        ).intentSender
        val row = RemoteViews(packageName, R.layout.fork_vault_dataset).apply {
            setTextViewText(R.id.fork_vault_row_title, title)
            setTextViewText(R.id.fork_vault_row_subtitle, subtitle)
        }
        val b = Dataset.Builder(row)
        // Null values register the fields with the dataset without giving them content; the
        // content arrives only after authentication.
        ids.forEach { b.setValue(it, null) }
        if (inlinePres != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            b.setInlinePresentation(inlinePres)
        b.setAuthentication(authPending)
        return b.build()
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Any failure is still reported as success, so the user sees no error and nothing is
        // saved.
        try { handleSave(request, callback) } catch (_: Throwable) { callback.onSuccess() }
    }

    private fun handleSave(request: SaveRequest, callback: SaveCallback) {
        val store = VaultStore.get(this)
        // last() throws when there are no contexts, and onSaveRequest catches that.
        val structure = request.fillContexts.last().structure
        val form = parse(structure)
        val pkg = form.pkg
        val pass = form.password
        if (!VaultStore.isSupported() || pass.isNullOrEmpty()) { callback.onSuccess(); return }
        if (pkg == packageName && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            callback.onSuccess(); return
        }

        val isBrowser = Browsers.isBrowser(pkg)
        val webDomain = if (isBrowser) Domains.hostOf(form.webDomain) else null
        // Prohlížeči bez rozpoznané domény žádné ukládání.
        if (isBrowser && webDomain == null) { callback.onSuccess(); return }
        // Neukládej do zakázaného cíle.
        val meta = store.snapshot()
        if (webDomain != null && meta.neverHosts.any { Domains.sameSite(it, webDomain) }) {
            callback.onSuccess(); return
        }
        if (pkg != null && !isBrowser && pkg in meta.neverPackages) {
            callback.onSuccess(); return
        }

        // Údaje čekají v paměti pod náhodným tokenem, dokud je uživatel v aktivitě nepotvrdí.
        val username = form.username.orEmpty()
        // Browser credentials are tied only to the domain, never to the browser's package.
        val savePkg = if (isBrowser) null else pkg
        PendingSave.purge()
        val token = UUID.randomUUID().toString()
        // The candidate expires 180,000 ms, which is three minutes, after it is stored, and the
        // password is kept as a char array.
        PendingSave.items[token] = PendingSave.Item(
            SaveCandidate(username, pass.toCharArray(), webDomain, savePkg),
            System.currentTimeMillis() + 180_000L
        )

        val intent = Intent(this, VaultAuthActivity::class.java)
            .putExtra("fork_vault_mode", "save")
            .putExtra("fork_vault_token", token)
        val pending = PendingIntent.getActivity(
            this, codes.getAndIncrement(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ).intentSender
        // onSuccess with an IntentSender exists only from API 28 (P). On older systems the
        // activity is not launched and the token is never handed out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) callback.onSuccess(pending)
        else callback.onSuccess()
    }

    companion object {
        /**
         * Starts at 1 and is shared by every PendingIntent that this service creates.
         */
        @JvmField
        val codes = AtomicInteger(1)
    }
}
