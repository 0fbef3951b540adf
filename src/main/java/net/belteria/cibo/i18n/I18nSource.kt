package net.belteria.cibo.i18n

/**
 * User texts by language tag ("de", "en"), then by key (see [Keys]).
 */
interface I18nSource {
    val translations: Map<String, Map<String, String>>
}
