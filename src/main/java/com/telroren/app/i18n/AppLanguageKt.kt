@file:JvmName("AppLanguageKt")

package com.telroren.app.i18n

import java.util.Locale

fun tr(source: String): String = AppLanguage.translate(source)

/**
 * Uses the app language's locale, so German output uses comma decimals.
 */
fun trf(source: String, vararg arguments: Any): String =
    String.format(Locale.forLanguageTag(AppLanguage.current), tr(source), *arguments)
