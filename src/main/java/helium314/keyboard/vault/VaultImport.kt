package helium314.keyboard.vault

import java.util.Locale

/**
 * Turns imported CSV rows into new entries. A row without a title is named after its app
 * package, then its web host, then its username; rows that still have no title are dropped.
 */
internal class VaultImport(val store: VaultStore, rows: List<ImportRow>, extraSkipped: Int) {
    var alreadySaved = 0
    var imported = 0
    var pos = 0
    var items: List<NewEntry> = rows.mapNotNull { r ->
        val url = r.url.trim()
        // first: web host, second: app package from an android:// or androidapp:// origin
        val (host: String?, app: String?) = if (url.isEmpty()) {
            Pair(null, null)
        } else {
            // Lowercased only for the prefix test; substrings come from url, so the package keeps
            // its case.
            val lower = url.lowercase(Locale.ROOT)
            when {
                lower.startsWith("android://") ->
                    Pair(null, url.substring(10).substringAfter('@', "").substringBefore('/').trim().ifEmpty { null })
                lower.startsWith("androidapp://") ->
                    Pair(null, url.substring(13).substringBefore('/').trim().ifEmpty { null })
                else -> {
                    // Only hosts that look real: dotted names, localhost or IPv6 literals.
                    val found = Domains.hostOf(url)
                    Pair(found?.takeIf { '.' in it || it == "localhost" || it.startsWith("[") }, null)
                }
            }
        }
        val title = r.title.ifBlank { app ?: host ?: r.username }
        if (title.isBlank()) return@mapNotNull null
        NewEntry(
            title,
            r.username,
            r.password,
            r.note,
            if (host != null) listOf(host) else emptyList(),
            app?.let { mapOf(it to null) }.orEmpty(),
        )
    }
    /**
     * Computed once, so reassigning items later does not change it.
     */
    val total = items.size
    /** Rows that yielded no entry, plus the extra skipped count passed in. */
    val skipped = (rows.size - items.size) + extraSkipped
}
