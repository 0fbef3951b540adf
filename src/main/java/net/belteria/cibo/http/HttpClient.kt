package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging as KtorLogging
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.HttpClient as KtorHttpClient
import io.ktor.http.HttpStatusCode
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.common.util.jsonNonstrict
import java.io.IOException
import java.net.SocketTimeoutException

class HttpClient(
    private val configuration: Configuration,
    context: Context,
) {

    private val belteriaLogger by lazy { Logging.logger("Ktor") }
    private var httpClient = KtorHttpClient {

        // Makes Ktor throw ResponseException for non-2xx statuses, so those end in the
        // ResponseException branch below rather than being decoded.
        expectSuccess = true

        install(KtorLogging) {
            // Forwards Ktor's request/response logging to the library logger
            logger = object : Logger {
                override fun log(message: String) {
                    belteriaLogger.debug { message }
                }
            }
            level = LogLevel.ALL
        }

        install(HttpTimeout)

        install(ContentNegotiation) {
            json(jsonNonstrict)
        }

        install(DefaultRequest) {
            headers {
                val info = DeviceInfo(context)
                userAgent("net.belteria.cibo/3.0.3 ${info.appIdentifier}/${info.appVersion}")
                append("x-belteria-api", "2.0")
            }
        }
    }

    private suspend inline fun <reified T> handleResponse(
        errorLocation: ErrorLocation? = null,
        block: () -> HttpResponse
    ): Result<T> {

        return try {

            val response: HttpResponse = block()

            // String and Boolean results skip the error-object check and are read directly. Every
            // other type reads the body once as text and decodes it twice.
            return if (T::class != String::class && T::class != Boolean::class) {
                val stringBody: String = response.bodyAsText()
                // A body carrying an error object is reported as an error, unless it only asks for check-in confirmation
                runCatching {
                    // The nullable serializer lets a literal null body yield null without an
                    // error. runCatching swallows bodies that don't parse as ErrorResponse, so
                    // they fall through to decoding as T.
                    val errorResponse = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, stringBody)
                    errorResponse?.error?.let { error ->
                        if (error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                            val code = ErrorCode.withValue(error.messageID)
                            // runCatching is inline, so this return leaves handleResponse itself,
                            // not only the lambda.
                            return Result.error(
                                Error(
                                    error.messageID,
                                    I18n.get(code, errorLocation, error.messageID)
                                )
                            )
                        }
                    }
                }
                // A body that fits neither shape throws SerializationException here, which is
                // reported as InvalidResponse.
                Result.success(jsonNonstrict.decodeFromString<T>(stringBody))
            } else {
                val v: T = response.body()
                Result.success(v)
            }
        } catch (exception: SocketTimeoutException) {
            belteriaLogger.error(exception) { "Socket timeout" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (exception: ConnectTimeoutException) {
            belteriaLogger.error(exception) { "Connect timeout" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (exception: HttpRequestTimeoutException) {
            belteriaLogger.error(exception) { "Request timeout" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (exception: IOException) {
            belteriaLogger.error(exception) { "IO failure" }
            Result.error(Error(ErrorCode.NoInternetConnection, errorLocation))
        } catch (exception: SerializationException) {
            belteriaLogger.error(exception) { "Serialization failure" }
            Result.error(Error(ErrorCode.InvalidResponse, errorLocation))
        } catch (t: ResponseException) {
            // Not logged here. The status code and message travel as the cause, and only 401 is
            // mapped to its own code.
            val errorBody = t.message ?: ""
            val causeError = Error(t.response.status.value, errorBody)
            val code = when (t.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            return Result.error(Error(code, errorLocation, causeError))
        } catch (t: Throwable) {
            belteriaLogger.error(t) { "Unknown failure" }
            val causeError: Error? = t.message?.let {
                Error(ErrorCode.UnknownError.code, it)
            }
            // The cause is attached only when the throwable has a message.
            Result.error(Error(ErrorCode.RequestFailed, causeError = causeError))
        }
    }

}
