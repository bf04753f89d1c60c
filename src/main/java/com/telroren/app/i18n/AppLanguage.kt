/*
 * Keeps the UI language, "de" or "en", in the "app_language" shared preferences and applies it to
 * contexts, the default Locale and activities. initialize must run first, because until then
 * translate returns its input unchanged and current falls back to the default Locale. translate
 * maps a source string through textResources to a resource id and reads it from a context
 * configured for the requested language. tr and trf are shorthands that use the current language.
 */
package com.telroren.app.i18n

import android.content.Context
import android.os.Build
import android.os.LocaleList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AppLanguage {
    private val supported = setOf("de", "en")
    private val contexts = ConcurrentHashMap<String, Context>()
    private var app: Context? = null

    fun initialize(context: Context) {
        app = context.applicationContext
        // Cached contexts came from the earlier application context, so they are dropped and
        // rebuilt on the next lookup.
        contexts.clear()
        Locale.setDefault(Locale.forLanguageTag(current))
    }

    fun persist(context: Context, language: String) {
        // Any other language throws IllegalArgumentException before anything is written, and the
        // write itself is asynchronous.
        require(language in supported)
        context.applicationContext.getSharedPreferences("app_language", Context.MODE_PRIVATE)
            .edit().putString("language", language).apply()
    }

    fun wrap(context: Context): Context {
        val language = context.getSharedPreferences("app_language", Context.MODE_PRIVATE)
            .getString("language", null)
            ?: if (context.resources.configuration.locales[0].language == "de") "de" else "en"
        val configuration = android.content.res.Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(configuration)
    }

    fun apply(activity: android.app.Activity, language: String) {
        Locale.setDefault(Locale.forLanguageTag(language))
        // On API 33 and above the system stores the per-app locale, and it is only set when the
        // tags differ; older versions recreate the activity only when its language differs.
        if (Build.VERSION.SDK_INT >= 33) {
            val manager = activity.getSystemService(android.app.LocaleManager::class.java)
            if (manager.applicationLocales.toLanguageTags() != language)
                manager.applicationLocales = LocaleList.forLanguageTags(language)
        } else if (activity.resources.configuration.locales[0].language != language) activity.recreate()
    }

    fun translate(source: String, language: String = current): String {
        val context = app ?: return source
        val resource = textResources[source] ?: return source
        // One localized context per language, created on first use and reused afterwards
        val localized = contexts[language] ?: run {
            val configuration = android.content.res.Configuration(context.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(language))
            val created = context.createConfigurationContext(configuration)
            // putIfAbsent returns the context another thread stored first, so every caller ends up
            // sharing one context per language.
            contexts.putIfAbsent(language, created) ?: created
        }
        return localized.getString(resource)
    }

    /**
     * A stored value outside supported is ignored, so stored "fr" with a default locale of de_AT
     * yields "de".
     */
    val current: String get() = app?.getSharedPreferences("app_language", Context.MODE_PRIVATE)
        ?.getString("language", null)?.takeIf { it in supported }
        ?: if (Locale.getDefault().language == "de") "de" else "en"
    val routeTag: String get() = if (current == "de") "de-DE" else "en-US"
}

fun tr(source: String): String = AppLanguage.translate(source)

/**
 * Formatting follows the current language's locale, so "%.1f" with 1.5 gives "1,5" under "de" and
 * "1.5" under "en".
 */
fun trf(source: String, vararg arguments: Any): String =
    String.format(Locale.forLanguageTag(AppLanguage.current), tr(source), *arguments)
