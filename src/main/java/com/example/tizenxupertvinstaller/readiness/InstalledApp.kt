package com.example.tizenxupertvinstaller.readiness

/** Versión e instalación de una app ya presente, tal como la reporta el TV. */
data class InstalledApp(
    val version: String,
    val installDate: String,
) {
    companion object {
        // Línea de campo: "name = value". Admite las variantes que vimos:
        //   "app_version = 151.0"   "-- name = Samsung TV Plus"   "swu_ver = 1021"  "--"
        private val FIELD = Regex("""^-*([a-z_A-Z0-9()]+[^=]*?)\s*=(.*?)-*$""")

        /** Devuelve la versión de [appId] según el listado completo de applist. */
        fun find(applist: String, appId: String): InstalledApp? {
            val records = mutableListOf<Map<String, String>>()
            var current = mutableMapOf<String, String>()
            for (raw in applist.lineSequence()) {
                val line = raw.trim()
                val f = FIELD.find(line)
                if (f != null) {
                    // A name repeated within one record keeps its last value.
                    current[f.groupValues[1].trim()] = f.groupValues[2].trim()
                } else if (line.startsWith("----") && current.isNotEmpty()) {
                    records.add(current)
                    current = mutableMapOf()
                }
            }
            // The last record may not be followed by a dash line, so it is flushed here.
            if (current.isNotEmpty()) records.add(current)

            // The first record with that id wins. Missing fields become empty strings, never null.
            val r = records.firstOrNull { it["app_tizen_id"] == appId } ?: return null
            return InstalledApp(
                version = r["app_version"].orEmpty(),
                installDate = r["install_date"].orEmpty(),
            )
        }
    }
}
