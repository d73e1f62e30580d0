package com.raltaro.radio

import android.content.Context
import android.content.res.Resources
import java.util.Locale

/**
 * The app language: the stored choice ("system", "ru", "en", ...) applied to the resources.
 */
object LanguageManager {

    fun getCurrentLanguage(context: Context): String = StorageManager(context).getSelectedLanguage()

    /** "system" resolves to the device's language. */
    fun getEffectiveLanguage(context: Context, language: String): String =
        if (language == "system") Resources.getSystem().configuration.locales[0].language else language

    fun applyLanguage(context: Context, language: String) {
        val locale = Locale.forLanguageTag(getEffectiveLanguage(context, language))
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocales(ApiModelOutline0.createLocaleList(arrayOf(locale)))
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
