/*
 * Lists the languages the app offers and switches the app locale to one of them. A picker would
 * show displayName from supportedLanguages and pass the matching bcp47Tag to setLanguage.
 * setLanguage hands the tag to AppCompat's per-app locale setting, so only this app's language
 * changes.
 */
package com.example.f64

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * [setLanguage] updates the UI locale only.
 */
object LanguageManager {

    fun setLanguage(tag: String) {
        // The tag is parsed as a locale list, so a single tag such as zh-CN gives a one-entry
        // list, which AppCompat then applies across the app.
        val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(tag)
        AppCompatDelegate.setApplicationLocales(appLocale)
    }

    /**
     * bcp47Tag is the value to pass to setLanguage, and displayName is the text a user sees.
     */
    data class Language(val bcp47Tag: String, val displayName: String)

    /**
     * English comes first and the rest follow in order of their English names; where a displayName
     * has a part in parentheses, it pairs the native name with the English one.
     */
    val supportedLanguages: List<Language> = listOf(
        Language("en", "English"),
        Language("ar", "العربية (Arabic)"),
        Language("bn", "বাংলা (Bengali)"),
        Language("zh-CN", "简体中文 (Chinese Simplified)"),
        Language("fr", "Français (French)"),
        Language("de", "Deutsch (German)"),
        Language("ha", "Hausa"),
        Language("hi", "हिन्दी (Hindi)"),
        Language("id", "Bahasa Indonesia (Indonesian)"),
        Language("it", "Italiano (Italian)"),
        Language("ja", "日本語 (Japanese)"),
        Language("km", "ខ្មែរ (Khmer)"),
        Language("ko", "한국어 (Korean)"),
        Language("ms", "Bahasa Melayu (Malay)"),
        Language("mr", "मराठी (Marathi)"),
        Language("pl", "Polski (Polish)"),
        Language("pt", "Português (Portuguese)"),
        Language("pa", "ਪੰਜਾਬੀ (Punjabi)"),
        Language("ro", "Română (Romanian)"),
        Language("ru", "Русский (Russian)"),
        Language("es", "Español (Spanish)"),
        Language("sw", "Kiswahili (Swahili)"),
        Language("tl", "Tagalog"),
        Language("ta", "தமிழ் (Tamil)"),
        Language("te", "తెలుగు (Telugu)"),
        Language("th", "ไทย (Thai)"),
        Language("tr", "Türkçe (Turkish)"),
        Language("uk", "Українська (Ukrainian)"),
        Language("ur", "اردو (Urdu)"),
        Language("vi", "Tiếng Việt (Vietnamese)")
    )
}
