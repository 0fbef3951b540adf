package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.i18n.I18nSource

/**
 * BB2's own texts; none so far, so every key falls back to the default texts.
 */
class BB2I18nSource : I18nSource {
    override val translations: Map<String, Map<String, String>> = emptyMap()
}
