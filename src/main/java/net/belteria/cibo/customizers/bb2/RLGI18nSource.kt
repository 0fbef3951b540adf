package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.i18n.I18nSource

/**
 * RLG's own texts; none so far, so every key falls back to the default texts.
 */
class RLGI18nSource : I18nSource {
    override val translations: Map<String, Map<String, String>> = emptyMap()
}
