package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.Entitlement
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.JsonNonstrict

class HttpClient(
    private val configuration: Configuration,
) {

    private var httpClient: io.ktor.client.HttpClient

    /**
     * Every exception is caught and returned as an error result, so callers only inspect the
     * Result.
     */
    suspend fun getEntitlement(accessToken: String): Result<Entitlement.Response> {
        try {
            val response = httpClient.get("${configuration.baseUrl}/CiBo/CiCo/Entitlement") {
                bearerAuth(accessToken)
            }

            // String and Boolean bodies are read directly, everything else is decoded from the text
            if (Entitlement.Response::class != String::class && Entitlement.Response::class != Boolean::class) {
                // The body is read once as text so it can be decoded twice, first as an error and
                // then as an entitlement.
                val body = response.bodyAsText()

                // first try, if a 400 api error was sent
                runCatching {
                    // if a 400 api error was sent the error field is not null, so create an error result with this data
                    val error = JsonNonstrict.decodeFromString<ErrorResponse?>(body)?.error

                    // special check for .activeCheckInWithoutConfirmation, this case is not treated as an error
                    if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        // This return leaves getEntitlement itself, which works because
                        // runCatching is inline. If the body does not parse as ErrorResponse, that
                        // failure is swallowed and the body is decoded as an entitlement below.
                        return Result.error(
                            Error(error.messageID, I18n.get(ErrorCode.withValue(error.messageID), null, error.messageID))
                        )
                    }
                }

                // if no 400 api error was sent, then the entitlement response has to be returned
                return Result.success(JsonNonstrict.decodeFromString<Entitlement.Response>(body))
            }

            return Result.success(response.body<Entitlement.Response>())

        } catch (socketTimeoutException: SocketTimeoutException) {
            belteriaLogger.error(socketTimeoutException) { "Socket timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (connectTimeoutException: ConnectTimeoutException) {
            belteriaLogger.error(connectTimeoutException) { "Connect timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (requestTimeoutException: HttpRequestTimeoutException) {
            belteriaLogger.error(requestTimeoutException) { "Request timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (ex: IOException) {
            belteriaLogger.error(ex) { "No internet connection" }
            return Result.error(Error(ErrorCode.NoInternetConnection, null))
        } catch (ex: SerializationException) {
            belteriaLogger.error(ex) { "Invalid response" }
            return Result.error(Error(ErrorCode.InvalidResponse, null))
        } catch (ex: ResponseException) {
            // The HTTP status value and message are kept as the nested cause. Only 401 maps to
            // Unauthorized.
            val error = Error(ex.response.status.value, ex.message ?: "")
            val errorCode = if (ex.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }

            return Result.error(Error(errorCode, null, error))
        } catch (ex: Throwable) {
            belteriaLogger.error(ex) { "Request failed" }

            return Result.error(
                Error(
                    ErrorCode.RequestFailed,
                    error = ex.message?.let { Error(ErrorCode.UnknownError.code, it) }
                )
            )
        }
    }

}
