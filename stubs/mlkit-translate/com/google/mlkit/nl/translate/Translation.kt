// Stand-in for ML Kit on-device translation (com.google.mlkit:translate), which no registry here
// serves. It holds only what util/EnFrTranslator.kt calls and has no translation model: the model
// download always fails, so EnFrTranslator takes its own fallback (no translation, one-hour backoff)
// and its callers keep the original English text.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(text: String): Task<String>
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        private fun unavailable() = IllegalStateException(
            "Traduction ${options.sourceLanguage}->${options.targetLanguage} indisponible : pas de modèle ML Kit ici")
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(unavailable())
        override fun translate(text: String): Task<String> = Tasks.forException(unavailable())
    }
}
