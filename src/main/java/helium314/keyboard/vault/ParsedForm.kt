package helium314.keyboard.vault

import android.app.assist.AssistStructure
import android.content.pm.PackageManager
import android.os.Build
import android.text.InputType
import android.view.autofill.AutofillId
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** A login form as the autofill framework shows it: the app, the web page, the fields and their values. */
class ParsedForm(
    val pkg: String?,
    val webDomain: String?,
    val webScheme: String?,
    val usernameIds: List<AutofillId>,
    val passwordIds: List<AutofillId>,
    val username: String?,
    val password: String?,
)

fun parse(structure: AssistStructure): ParsedForm {
    var domain: String? = null
    var scheme: String? = null
    val userIds = ArrayList<AutofillId>()
    val passIds = ArrayList<AutofillId>()
    var user: String? = null
    var pass: String? = null
    fun walk(n: AssistStructure.ViewNode) {
        if (domain == null && !n.webDomain.isNullOrEmpty()) {
            domain = n.webDomain
            scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) n.webScheme else null
        }
        val id = n.autofillId
        val value = n.autofillValue?.takeIf { it.isText }?.textValue?.toString()
        if (id != null) when (fieldKind(n)) {
            USER -> { userIds += id; if (user.isNullOrEmpty()) user = value }
            PASS -> { passIds += id; if (pass.isNullOrEmpty()) pass = value }
        }
        for (i in 0 until n.childCount) walk(n.getChildAt(i))
    }
    for (i in 0 until structure.windowNodeCount) walk(structure.getWindowNodeAt(i).rootViewNode)
    return ParsedForm(structure.activityComponent?.packageName, domain, scheme, userIds, passIds, user, pass)
}

private const val USER = 1
private const val PASS = 2

// Autofill hints first, then the HTML input's attributes, then the input type.
private fun fieldKind(n: AssistStructure.ViewNode): Int {
    val hints = n.autofillHints.orEmpty().map { it.lowercase() }
    if (hints.any { "password" in it }) return PASS
    if (hints.any { "username" in it || "email" in it }) return USER
    val html = n.htmlInfo?.takeIf { it.tag.equals("input", true) }?.attributes.orEmpty()
        .associate { it.first.lowercase() to it.second.orEmpty().lowercase() }
    val type = html["type"]
    val auto = html["autocomplete"].orEmpty()
    if (type == "password" || auto.endsWith("password")) return PASS
    if (type == "email" || auto == "username" || auto == "email") return USER
    if ((type == null || type == "text") && listOf("user", "login", "email").any { it in html["name"].orEmpty() || it in html["id"].orEmpty() })
        return USER
    val cls = n.inputType and InputType.TYPE_MASK_CLASS
    val variation = n.inputType and InputType.TYPE_MASK_VARIATION
    if (cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) return PASS
    if (cls != InputType.TYPE_CLASS_TEXT) return 0
    return when (variation) {
        InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> PASS
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> USER
        else -> 0
    }
}

/** Lowercase hex SHA-256 of each current signing certificate of [pkg]; null when it isn't installed. */
fun sha256(pm: PackageManager, pkg: String): List<String>? = try {
    @Suppress("DEPRECATION")
    val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
    else pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
    certs?.map { c -> MessageDigest.getInstance("SHA-256").digest(c.toByteArray()).joinToString("") { "%02x".format(it) } }
} catch (_: PackageManager.NameNotFoundException) {
    null
}

/** Browsers fill web pages: their forms are matched by the page's domain, not by the browser's package. */
object Browsers {
    private val packages = setOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary", "org.chromium.chrome",
        "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.fenix", "org.mozilla.focus", "org.mozilla.klar",
        "com.brave.browser", "com.opera.browser", "com.opera.mini.native", "com.microsoft.emmx",
        "com.sec.android.app.sbrowser", "com.duckduckgo.mobile.android", "com.vivaldi.browser", "com.kiwibrowser.browser",
        "org.bromite.bromite", "app.vanadium.browser", "com.ecosia.android", "com.seznam.sbrowser",
        "com.yandex.browser", "com.UCMobile.intl", "com.mi.globalbrowser", "com.huawei.browser",
    )

    fun isBrowser(pkg: String?) = pkg != null && pkg in packages
}

object VaultMatcher {
    data class Match(val entry: EntryMeta, val score: Int)
}

/** A login the user submitted; kept in memory until they confirm the save in [VaultAuthActivity]. */
class SaveCandidate(val username: String, val password: CharArray, val webDomain: String?, val pkg: String?)

object PendingSave {
    class Item(val candidate: SaveCandidate, val expiresAt: Long)

    val items = ConcurrentHashMap<String, Item>()

    fun purge() {
        val now = System.currentTimeMillis()
        items.values.removeIf { it.expiresAt <= now }
    }
}
