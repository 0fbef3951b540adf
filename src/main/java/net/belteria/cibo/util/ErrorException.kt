package net.belteria.cibo.util

import net.belteria.cibo.Error

/**
 * Carries an [Error] through exceptions and failed [Result]s.
 */
class ErrorException(val error: Error) : Exception(error.message)

fun <T> Result.Companion.error(error: Error): Result<T> = failure(ErrorException(error))
