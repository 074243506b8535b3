/*
 * Holds one vault entry's descriptive fields, hosts, package map and timestamps.
 */
package helium314.keyboard.vault

data class EntryMeta(
    val id: String,
    val title: String,
    val username: String,
    val hosts: List<String>,
    val packages: Map<String, String?>,
    val created: Long,
    val updated: Long,
    val lastUsed: Long = 0,
)
