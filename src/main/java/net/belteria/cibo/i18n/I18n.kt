package net.belteria.cibo.i18n

import java.util.Locale
import net.belteria.cibo.ErrorCode

/**
 * Looks up user texts in the device language ("de", otherwise "en"): first in the configured
 * source, then in [I18nDefaultImpl].
 */
object I18n {

    private val defaultSource: I18nSource = I18nDefaultImpl()

    private var source: I18nSource = defaultSource

    fun setupWithSource(source: I18nSource) {
        this.source = source
    }

    private val language: String
        get() = if (Locale.getDefault().language == "de") "de" else "en"

    fun get(key: String): String? {
        val language = language

        return source.translations[language]?.get(key) ?: defaultSource.translations[language]?.get(key)
    }

    /**
     * The text for the error at its location, else its plain text. A code the SDK does not know
     * gets the text of [ErrorCode.UnknownError].
     */
    fun get(errorCode: ErrorCode?, errorLocation: ErrorLocation?, errorCodeValue: Int): String? {
        val code = errorCode ?: ErrorCode.withValue(errorCodeValue) ?: ErrorCode.UnknownError

        return errorLocation?.let { get(Keys.error(code, it)) } ?: get(Keys.error(code))
    }
}
