package net.belteria.cibo

import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n

/**
 * An error reported by the SDK: its [code] (an [ErrorCode]'s code or a server's message id), a
 * user-facing [message] and the error that caused it, if any.
 */
data class Error(val code: Int, val message: String?, val cause: Error? = null) {

    /**
     * The message defaults to the translated text of [code] at [location].
     */
    constructor(
        code: ErrorCode,
        location: ErrorLocation? = null,
        cause: Error? = null,
        message: String? = I18n.get(code, location, code.code)
    ) : this(code.code, message, cause)
}
