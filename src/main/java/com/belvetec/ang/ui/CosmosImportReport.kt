package com.belvetec.ang.ui

/** A deep-link import's progress: "loading", then "done", "confirm", "invalid" or "error", with its text. */
data class CosmosImportReport(
    val phase: String = "loading",
    val text: String = "Загружаем подписку по ссылке…",
)
