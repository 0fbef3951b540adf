package net.belteria.cibo.i18n

/**
 * Where an error happened; texts may differ per location (see [Keys.error]).
 */
enum class ErrorLocation {
    CheckIn,
    CheckOut
}
