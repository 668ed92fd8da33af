package com.example.tizenxupertvinstaller.readiness

/** Mensaje listo para mostrar: qué pasa y los pasos concretos para resolverlo. */
data class ProblemText(
    val title: String,
    val body: String,
    val steps: List<String> = emptyList()
) {
    /** Todo el texto en una sola tira, con los pasos numerados. */
    val plain: String
        get() = (listOf(body) + steps.mapIndexed { i, s -> "${i + 1}. $s" }).joinToString(" ")
}
