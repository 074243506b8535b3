/*
 * Holds entry metadata plus sets of hosts and packages, all empty by default.
 */
package helium314.keyboard.vault

internal data class VaultMeta(
    val entries: List<EntryMeta> = emptyList(),
    val neverHosts: Set<String> = emptySet(),
    val neverPackages: Set<String> = emptySet(),
)
