/*
 * Describes one TV found at an IP; every other field defaults to null or false.
 */
package com.example.tizenxupertvinstaller.discovery

data class TvInfo(
    val ip: String,
    val modelName: String? = null,
    val name: String? = null,
    val developerMode: String? = null,
    val developerIp: String? = null,
    val restOpen: Boolean = false,
    val sdbOpen: Boolean = false,
) {
    /**
     * Blank values are skipped, so modelName " " with name "Salon" yields "Salon".
     */
    val title: String get() = modelName?.takeIf { it.isNotBlank() }
        ?: name?.takeIf { it.isNotBlank() }
        ?: "Televisor Samsung"
}
