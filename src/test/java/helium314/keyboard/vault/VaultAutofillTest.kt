/*
 * Tests ForkAutofillService and VaultAuthActivity end to end under Robolectric. form builds real
 * username and password views in an activity and captures them as an AssistStructure posing as any
 * package and page. fill and save send that structure through hand-made binder callbacks and keep
 * what the service answers. intentOf follows the returned IntentSender to the intent that unlock
 * then starts VaultAuthActivity with, before answering the dialog and the biometric prompt. The
 * tests also cover Domains helpers, the never lists, offer ranking, app signature checks and
 * expiry of pending saves.
 */
package helium314.keyboard.vault

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSigningInfo
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class VaultAutofillTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Fetched again on every access with the application context.
     */
    private val store get() = VaultStore.get(app)

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    /** A login screen of [pkg]: a username field and a password field, on the page [url] when given. */
    private fun form(pkg: String, url: String? = null, user: String = "", pass: String = ""): AssistStructure {
        // A real, set-up activity is needed so the views get laid out and can be captured.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val name = EditText(activity).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME); setText(user) }
        // The web domain can only be set on the ViewStructure, so this field adds url once the
        // default structure is filled. The url goes in whole, with scheme and path, leaving the
        // host to the service.
        val password = object : EditText(activity) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                if (url != null) structure.setWebDomain(url)
            }
        }
        // The password field is marked by its input type, while the username field has an explicit
        // autofill hint.
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        password.setText(pass)
        activity.setContentView(LinearLayout(activity).apply { addView(name); addView(password) })
        // Runs pending main-looper work so the views are attached and laid out before the
        // structure is captured.
        shadowOf(Looper.getMainLooper()).idle()
        // The component makes the structure report pkg as its app, whatever activity built it; the
        // tests rely on this to pose as any app, browsers included.
        return AssistStructure(activity, true, 0).apply { setActivityComponent(ComponentName(pkg, "$pkg.Login")) }
    }

    /**
     * Request id 1, with the root view's autofill id as the focused id.
     */
    private fun context(s: AssistStructure) = FillContext(1, s, s.getWindowNodeAt(0).rootViewNode.autofillId!!)

    /** What the service answers to a fill request for [s], as the framework receives it. */
    private fun fill(s: AssistStructure): FillResponse? {
        var answer: FillResponse? = null
        // One fill context, with no client state and no flags.
        val request = FillRequest(1, arrayListOf(context(s)), arrayListOf(), null, 0, null, null)
        // Only onSuccess is kept, so fill returns null in several cases: on a failure, when the
        // service answers null, or when the answer comes after onFillRequest returns.
        val callback = object : IFillCallback {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) { answer = response }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
            override fun asBinder() = null
        }
        // Each call sets up a new service instance through Robolectric before sending the request.
        Robolectric.setupService(ForkAutofillService::class.java).onFillRequest(request, CancellationSignal(), FillCallback(callback, 1))
        return answer
    }

    /**
     * Throws when the service gave no response or a response without datasets.
     */
    private fun offers(s: AssistStructure): List<Dataset> = fill(s)!!.datasets!!

    /** The confirmation the service starts for a save request of [s], or null when it offers none. */
    private fun save(s: AssistStructure): IntentSender? {
        var sender: IntentSender? = null
        val callback = object : ISaveCallback {
            override fun onSuccess(intentSender: IntentSender?) { sender = intentSender }
            override fun onFailure(message: CharSequence?) {}
            override fun asBinder() = null
        }
        // The constructor taking ISaveCallback is looked up reflectively and made accessible, so
        // this works whether or not it is public.
        val saveCallback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }.newInstance(callback)
        Robolectric.setupService(ForkAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(context(s)), null, null), saveCallback)
        // Null both when the service offers nothing and when it calls onFailure.
        return sender
    }

    /**
     * Works only for senders that Robolectric built; the saved intent is the one the framework
     * would start VaultAuthActivity with.
     */
    private fun intentOf(sender: IntentSender?): Intent = shadowOf((sender as RoboIntentSender).pendingIntent).savedIntent

    /**
     * The id of the entry a dataset stands for, comparable with ids from store.snapshot().
     */
    private fun entryOf(d: Dataset) = intentOf(d.authentication).getStringExtra("fork_vault_entry")

    /**
     * Starts the activity the framework starts for [intent]. Stand-in for the user at the biometric prompt (which
     * Robolectric's ShadowBiometricPrompt holds): answers it with success ([ok]) or with a cancel error.
     */
    private fun unlock(intent: Intent, ok: Boolean): Pair<Activity, ShadowActivity> {
        // setup runs create, start and resume, so the activity has shown its dialog or prompt
        // before it is answered.
        val activity = Robolectric.buildActivity(VaultAuthActivity::class.java, intent).setup().get()
        if (intent.getStringExtra("fork_vault_mode") == "save") answer(AlertDialog.BUTTON_POSITIVE) // "Uložit" first
        // A cancel arrives as BIOMETRIC_ERROR_USER_CANCELED, the code BiometricPrompt reports when
        // the user dismisses it.
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "zrušeno")
        // Lets the prompt's callback run and set the activity result before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to shadowOf(activity)
    }

    /** The user's answer to the save question. */
    private fun answer(button: Int) {
        // Acts on the most recently shown dialog, so it must follow right after the question
        // appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * SHA-256 of bytes as lowercase hex, two digits per byte, 64 characters in all. A negative
     * byte prints as its unsigned value, so -1 becomes ff. Entries store an app signature in this
     * form.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun install(pkg: String, cert: ByteArray) {
        // Gives the package a single signer whose certificate bytes are cert.
        val signing = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert))) }
        // Adds the package to the shadow package manager so that its signature can be looked up by
        // name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; signingInfo = signing })
    }

    // an app's login form gets a locked dataset; after the unlock it is filled with the stored login
    @Test
    fun appLoginIsFilledAfterUnlock() {
        install("com.example.bank", byteArrayOf(1, 2, 3))
        // The entry's value for the package is the hash of the very certificate installed above,
        // so the signature matches.
        store.add(NewEntry("Banka", "jana", "tajne1", "", emptyList(), mapOf("com.example.bank" to hex(byteArrayOf(1, 2, 3)))))
        val dataset = offers(form("com.example.bank")).single()
        // The offered dataset holds no values, one null per field, until the unlock.
        assertEquals(listOf(null, null), dataset.fieldValues)
        val intent = intentOf(dataset.authentication)
        assertEquals("fill", intent.getStringExtra("fork_vault_mode"))

        // result is the ShadowActivity, which holds the result the activity set.
        val (_, result) = unlock(intent, ok = true)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        @Suppress("DEPRECATION")
        val filled = result.resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        // Values come in field order: the username first, then the password.
        assertEquals(listOf("jana", "tajne1"), filled.fieldValues!!.map { it.textValue.toString() })
        // A successful fill also records when the entry was used.
        assertTrue(store.snapshot().entries.single().lastUsed > 0)
    }

    // a submitted login waits as a pending save; the activity stores it after the unlock
    @Test
    fun submittedLoginIsSavedAfterUnlock() {
        // Nothing is stored yet; the login waits in PendingSave.items until the unlock.
        val intent = intentOf(save(form("com.example.app", user = "petr", pass = "Heslo1"))!!)
        assertEquals("save", intent.getStringExtra("fork_vault_mode"))
        assertEquals(1, PendingSave.items.size)

        assertEquals(Activity.RESULT_OK, unlock(intent, ok = true).second.resultCode)
        val e = store.snapshot().entries.single()
        // With no title of its own, the saved login takes the package name as its title.
        assertEquals(listOf("petr", "com.example.app"), listOf(e.username, e.title))
        // com.example.app is not installed in this test, and its signature is stored as null.
        assertEquals(mapOf("com.example.app" to null), e.packages)
        assertEquals("Heslo1", store.secret(e.id).first)
        assertTrue(PendingSave.items.isEmpty())

        // never for this app, and for a site: no unlock, no result, no more save offers
        fun never(s: () -> AssistStructure) {
            // No unlock is used here, because the neutral answer must finish the activity without
            // any prompt.
            val activity = Robolectric.buildActivity(VaultAuthActivity::class.java, intentOf(save(s())!!)).setup().get()
            // The neutral button is the "never" answer.
            answer(AlertDialog.BUTTON_NEUTRAL)
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            // A fresh structure is built, so only the stored never lists can stop the offer.
            assertNull(save(s()))
        }
        never { form("com.example.app", user = "petr", pass = "Heslo2") }
        // On a browser page it is the page host that gets listed, not Chrome's package.
        never { form("com.android.chrome", "https://login.example.com", "eva", "x") }
        // The host is listed whole, login.example.com, not reduced to example.com.
        assertEquals(setOf("login.example.com") to setOf("com.example.app"), store.snapshot().let { it.neverHosts to it.neverPackages })
        // Answering "never" also drops the pending save.
        assertTrue(PendingSave.items.isEmpty())
    }

    // a cancelled prompt answers nothing
    @Test
    fun failedUnlockFillsNothing() {
        // The entry's signature is null and the package is not installed, yet a dataset is still
        // offered.
        store.add(NewEntry("Obchod", "ivo", "x", "", emptyList(), mapOf("com.example.shop" to null)))
        val intent = intentOf(offers(form("com.example.shop")).single().authentication)
        val (activity, result) = unlock(intent, ok = false)
        // A cancelled prompt gives RESULT_CANCELED with no intent, so nothing can be filled.
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertNull(result.resultIntent)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun domainRules() {
        assertEquals("example.com", Domains.hostOf("HTTPS://user:p@ss@www.Example.COM.:8443/a@b?c"))
        // IPv6 literals keep their brackets, IDN names become punycode, and a wildcard gives null.
        assertEquals("[::1]", Domains.hostOf("http://[::1]:8080/"))
        assertEquals("xn--bcher-kva.de", Domains.hostOf("bücher.de"))
        assertNull(Domains.hostOf("https://*.example.com"))
        // s3.amazonaws.com counts as a public suffix, so one label beyond it is kept. A name that
        // is itself a suffix, such as co.uk, is returned as given.
        assertEquals("b.s3.amazonaws.com", Domains.registrable("a.b.s3.amazonaws.com"))
        assertEquals("example.co.uk", Domains.registrable("shop.example.co.uk"))
        assertEquals("co.uk", Domains.registrable("co.uk"))
        // Expected scores: 3 for the same address, 2 for a subdomain of the other name, including
        // the punycode case. The score is 0 for two different addresses, for two names under
        // github.io (a public suffix) and for another top-level domain.
        assertEquals(listOf(3, 2, 0, 0, 0, 2), listOf(
            Domains.score("10.0.0.1", "10.0.0.1"), Domains.score("a.example.com", "example.com"),
            Domains.score("10.0.0.1", "10.0.0.2"), Domains.score("a.github.io", "b.github.io"),
            Domains.score("example.com", "example.org"), Domains.score("xn--bcher-kva.de", "shop.xn--bcher-kva.de"),
        ))
    }

    @Test
    fun neverListsAndPlainHttp() {
        // Adds or removes name on list 0, seen as neverHosts, or list 1, seen as neverPackages.
        fun never(list: Int, name: String, add: Boolean) = store.withLock(
            `VaultStore$$ExternalSyntheticLambda17`(0, store, `VaultStore$$ExternalSyntheticLambda16`(list, name, add))
        )
        never(0, "example.com", true)
        never(1, "com.example.app", true)
        assertEquals(setOf("example.com") to setOf("com.example.app"), store.snapshot().let { it.neverHosts to it.neverPackages })
        // The listed example.com also blocks its subdomain shop.example.com.
        assertNull(fill(form("com.android.chrome", "https://shop.example.com")))
        assertNull(fill(form("com.example.app")))
        // A never-listed app gets no save offer either.
        assertNull(save(form("com.example.app", user = "a", pass = "b")))
        never(0, "example.com", false)
        never(1, "com.example.app", false)
        // Removing the names brings the offers back; the app form is answered even though the
        // store has no entry for it.
        assertNotNull(fill(form("com.android.chrome", "https://shop.example.com")))
        assertNotNull(fill(form("com.example.app")))

        // Plain http is offered only for private addresses (192.168.x, 172.16.x) and .local names,
        // while https works for any host.
        val offered = listOf("http://192.168.1.5", "http://172.16.0.1", "http://printer.local", "https://example.com")
        for (url in offered) assertNotNull(url, fill(form("org.mozilla.firefox", url)))
        for (url in listOf("http://example.com", "http://172.32.0.1", "http://8.8.8.8"))
            assertNull(url, fill(form("org.mozilla.firefox", url)))
        // a browser page without a domain is not offered
        assertNull(fill(form("org.mozilla.firefox")))
    }

    @Test
    fun offerRules() {
        // at most four datasets: the best score first, equal scores by last use
        store.add(NewEntry("exact", "u0", "p", "", listOf("login.example.com"), emptyMap()))
        // site1 to site5 all share the host example.com.
        for (i in 1..5) store.add(NewEntry("site$i", "u$i", "p", "", listOf("example.com"), emptyMap()))
        store.add(NewEntry("other", "u9", "p", "", listOf("example.org"), emptyMap()))
        // lastUsed becomes the list index: exact 0, site1 to site5 1 to 5, other 6.
        store.update { meta -> meta.copy(entries = meta.entries.mapIndexed { i, e -> e.copy(lastUsed = i.toLong()) }) }
        val titles = store.snapshot().entries.associate { it.id to it.title }
        val datasets = offers(form("com.android.chrome", "https://login.example.com"))
        // exact matches the page host itself, so it comes first despite the lowest lastUsed. The
        // example.com entries follow by lastUsed from high to low, site5, site4, site3, and the
        // cap of four drops site2 and site1. other, on example.org, is no match.
        assertEquals(listOf("exact", "site5", "site4", "site3"), datasets.map { titles[entryOf(it)] })
        // The page host is passed on to the unlock activity.
        assertEquals("login.example.com", intentOf(datasets[0].authentication).getStringExtra("fork_vault_host"))

        // an app entry whose stored signature the app doesn't have is no match: only the picker is offered
        install("com.example.bank", byteArrayOf(9))
        // The stored hash is of {1}, while the installed certificate is {9}.
        store.add(NewEntry("Banka", "jana", "p", "", emptyList(), mapOf("com.example.bank" to hex(byteArrayOf(1)))))
        val picker = intentOf(offers(form("com.example.bank")).single().authentication)
        // The only dataset opens the picker instead of a stored entry.
        assertEquals("pick", picker.getStringExtra("fork_vault_mode"))

        // this app's own fields only in a debug build
        assertNull(fill(form(app.packageName)))
        // Marking the app debuggable makes its own form get an answer.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertNotNull(fill(form(app.packageName)))
    }

    @Test
    fun pendingSaveRules() {
        // an expired pending save is dropped and never stored
        val intent = intentOf(save(form("com.example.app", user = "petr", pass = "stare"))!!)
        // Each pending item is rebuilt with its candidate and a time one millisecond in the past,
        // which should make it count as expired.
        PendingSave.items.replaceAll { _, item -> PendingSave.Item(item.candidate, System.currentTimeMillis() - 1) }
        // The activity finishes right after setup, with no question and no prompt.
        assertTrue(Robolectric.buildActivity(VaultAuthActivity::class.java, intent).setup().get().isFinishing)
        assertTrue(store.snapshot().entries.isEmpty())

        // a new password for a stored login of the same site replaces the old one
        store.add(NewEntry("Example", "eva", "stare", "pozn", listOf("example.com"), emptyMap()))
        unlock(intentOf(save(form("com.android.chrome", "https://www.example.com", "eva", "nove"))!!), ok = true)
        val e = store.snapshot().entries.single()
        assertEquals("nove" to "pozn", store.secret(e.id))
    }
}
