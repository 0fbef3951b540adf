package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

/**
 * The final catch of Throwable turns any failure into a RequestFailed result, which is why this
 * generic-catch warning is suppressed.
 */
@Suppress("TooGenericExceptionCaught")
public class HttpClient(
    private val configuration: Configuration
) {
    /**
     * If this is read before it is assigned, the UninitializedPropertyAccessException lands in the
     * Throwable catch below and is returned as RequestFailed.
     */
    private lateinit var httpClient: io.ktor.client.HttpClient

    /**
     * Returns the body text of the service host info endpoint. Failures are returned as
     * Result.error with an ErrorCode, not thrown.
     */
    public suspend fun getServiceHostInfo(): Result<String> {
        return try {
            val response: HttpResponse = httpClient.get {
                url("${configuration.baseUrl}/ServiceHost/Info")
            }.body()
            val resultClass = String::class
            if (resultClass == String::class || resultClass == Boolean::class) {
                Result.success(response.body<String>())
            } else {
                val text = response.bodyAsText()
                // A readable error response fails the request, unless it only reports an unconfirmed active check-in
                runCatching {
                    val responseError = jsonNonstrict.decodeFromString<ErrorResponse?>(text)?.error
                    if (responseError != null &&
                        responseError.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code
                    ) {
                        return Result.error(
                            error = Error(
                                code = responseError.messageID,
                                message = I18n.get(
                                    ErrorCode.withValue(responseError.messageID),
                                    null,
                                    responseError.messageID
                                )
                            )
                        )
                    }
                }
                Result.success(jsonNonstrict.decodeFromString<String>(text))
            }
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "SocketTimeoutException" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestTimeOut,
                    message = null,
                )
            )
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "ConnectTimeoutException" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestTimeOut,
                    message = null,
                )
            )
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "HttpRequestTimeoutException" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestTimeOut,
                    message = null,
                )
            )
        } catch (e: java.io.IOException) {
            // Any other I/O failure is treated as having no connection.
            belteriaLogger.error(e) { "IOException" }
            Result.error(
                error = Error(
                    code = ErrorCode.NoInternetConnection,
                    message = null,
                )
            )
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "SerializationException" }
            Result.error(
                error = Error(
                    code = ErrorCode.InvalidResponse,
                    message = null,
                )
            )
        } catch (e: ResponseException) {
            // HTTP error statuses are not logged. 401 becomes Unauthorized and anything else
            // becomes RequestFailed. The numeric status is kept in the cause, with an empty
            // message when the exception has none.
            Result.error(
                error = Error(
                    code = if (e.response.status == HttpStatusCode.Unauthorized) {
                        ErrorCode.Unauthorized
                    } else {
                        ErrorCode.RequestFailed
                    },
                    message = null,
                    cause = Error(
                        code = e.response.status.value,
                        message = e.message ?: ""
                    ),
                )
            )
        } catch (e: Throwable) {
            // The cause is attached only when the throwable has a message, and it is tagged
            // UnknownError.
            belteriaLogger.error(e) { "Throwable" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestFailed,
                    cause = e.message?.let {
                        Error(
                            code = ErrorCode.UnknownError.code,
                            message = it
                        )
                    }
                )
            )
        }
    }
}
