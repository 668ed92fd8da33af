package com.example.tizenxupertvinstaller.install

/**
 * Reads the Tizen SDB `install` result text. Pure functions.
 */
object InstallOutput {
    const val DEFAULT_TOOLPATH = "/home/owner/share/tmp/sdk_tools"

    private val FAILURE = Regex("fail|error|\\[118", RegexOption.IGNORE_CASE)

    /** Extracts `sdk_toolpath:` from `sdk_capability`, falling back to the default. */
    fun sdkToolpath(capability: String): String =
        capability.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("sdk_toolpath:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
            ?.takeIf { it.startsWith("/") }
            ?: DEFAULT_TOOLPATH

    /** Success marker: `install completed` or `val[ok]`. */
    fun succeeded(output: String): Boolean =
        output.contains("install completed", ignoreCase = true) ||
            output.contains("val[ok]", ignoreCase = true)

    /** A terminal failure keyword, as long as the install hasn't already succeeded. */
    fun failed(output: String): Boolean =
        !succeeded(output) && FAILURE.containsMatchIn(output)

    /**
     * First line that matches the failure pattern, falling back to the first non-blank line.
     */
    fun errorLine(output: String): String =
        output.lineSequence().firstOrNull { FAILURE.containsMatchIn(it) }?.trim()
            ?: output.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
            ?: "Error desconocido"
}
