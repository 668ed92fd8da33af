package com.example.tizenxupertvinstaller.install

/** Version ordering for release tags. */
object ReleaseVersions {
    /**
     * Compares two tags component by component.
     * Positive = [a] is newer, negative = [b] is, 0 = same. Missing or non-numeric
     * components count as 0.
     */
    fun compare(a: String, b: String): Int {
        val partsA = a.removePrefix("v").split('.', '-')
        val partsB = b.removePrefix("v").split('.', '-')
        for (i in 0 until maxOf(partsA.size, partsB.size)) {
            val diff = (partsA.getOrNull(i)?.toIntOrNull() ?: 0) -
                (partsB.getOrNull(i)?.toIntOrNull() ?: 0)
            if (diff != 0) return diff
        }
        return 0
    }
}
