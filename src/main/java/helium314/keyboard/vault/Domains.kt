package helium314.keyboard.vault

import java.net.IDN

internal object Domains {
// Public suffixes spanning two or three labels; a registrable domain under them takes one more label
private val multiPartSuffixes = (
    "co.uk org.uk ac.uk gov.uk me.uk ltd.uk plc.uk net.uk sch.uk " +
    "com.au net.au org.au edu.au gov.au co.nz org.nz net.nz govt.nz " +
    "co.jp ne.jp or.jp ac.jp go.jp co.kr or.kr " +
    "co.in net.in org.in gov.in co.za org.za " +
    "com.br net.br org.br com.mx com.ar com.co com.pe " +
    "com.cn net.cn org.cn gov.cn com.hk com.tw com.sg com.my com.ph com.vn " +
    "com.tr org.tr com.ua com.pl org.pl net.pl com.ru " +
    "com.sa com.eg com.ng co.il org.il co.id or.id " +
    "co.th in.th com.pk com.bd com.lk " +
    "github.io gitlab.io herokuapp.com vercel.app netlify.app " +
    "pages.dev workers.dev web.app firebaseapp.com appspot.com " +
    "blogspot.com blogspot.cz wordpress.com azurewebsites.net " +
    "cloudfront.net myshopify.com wixsite.com weebly.com tumblr.com " +
    "s3.amazonaws.com amazonaws.com fly.dev onrender.com repl.co " +
    "glitch.me ngrok.io duckdns.org no-ip.org dyndns.org " +
    "000webhostapp.com codeberg.page surge.sh"
    ).split(' ').toSet()

val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

internal fun hostOf(url: String?): String? {
    if (url == null) return null
    var u = url.trim().lowercase()
    if (u.isEmpty()) return null
    val scheme = u.indexOf("://")
    if (scheme >= 0) u = u.substring(scheme + 3)
    // The path, query and fragment are cut before '@' is handled, so an '@' inside them is never
    // taken as user info.
    val slash = u.indexOfFirst { it == '/' || it == '?' || it == '#' }
    if (slash >= 0) u = u.substring(0, slash)
    val at = u.lastIndexOf('@')
    if (at >= 0) u = u.substring(at + 1)
    // A bracketed IPv6 host keeps its brackets and skips port removal and IDN conversion, and a
    // missing ']' yields null.
    if (u.startsWith("[")) {
        val end = u.indexOf(']')
        return if (end > 0) u.substring(0, end + 1) else null
    }
    val colon = u.indexOf(':')
    if (colon >= 0) u = u.substring(0, colon)
    u = u.trimEnd('.')
    if (u.startsWith("www.")) u = u.substring(4)
    if (u.isEmpty() || u.any { it.isWhitespace() || it == '*' }) return null
    // If IDN conversion throws, the lowercased Unicode form is kept.
    u = try {
        IDN.toASCII(u, IDN.ALLOW_UNASSIGNED)
    } catch (_: Exception) {
        u
    }
    return u.ifEmpty { null }
}

internal fun isIp(host: String): Boolean = host.startsWith("[") || ipv4.matches(host)

internal fun registrable(host: String): String {
    if (isIp(host) || !host.contains('.')) return host
    val labels = host.split('.')
    // For "a.b.co.uk", n=3 checks "b.co.uk" (no match), then n=2 checks "co.uk" (match), so the
    // result is "b.co.uk". A host equal to a suffix is returned unchanged.
    for (n in minOf(labels.size, 3) downTo 2) {
        val suffix = labels.takeLast(n).joinToString(".")
        if (suffix in multiPartSuffixes) {
            return if (labels.size > n) labels.takeLast(n + 1).joinToString(".") else host
        }
    }
    // With no listed suffix, "x.example.com" becomes "example.com".
    return labels.takeLast(2).joinToString(".")
}

internal fun sameSite(a: String, b: String): Boolean = score(a, b) > 0

internal fun score(a: String, b: String): Int = when {
    a.isEmpty() || b.isEmpty() -> 0
    a == b -> 3
    isIp(a) || isIp(b) -> 0
    registrable(a) == registrable(b) -> 2
    else -> 0
}
}
