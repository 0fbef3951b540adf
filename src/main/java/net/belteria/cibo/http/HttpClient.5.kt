package net.belteria.cibo.http

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.Result
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.CheckOut
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

internal class HttpClient {

    private val configuration: Configuration
    private var httpClient: io.ktor.client.HttpClient

    suspend fun checkOut(
        payload: CheckOut.Payload,
        accessToken: String
    ): Result<CheckOut.Response> {
        val location: ErrorLocation = ErrorLocation.CheckOut
        try {
            val httpResponse = httpClient.post("${configuration.baseUrl}/CiBo/CiCo/CheckOut") {
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                timeout {
                    // Per-request limit. Check-out uses configuration.checkInOutTimeOut rather
                    // than any client-wide default.
                    requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds
                }
            }

            val responseString = httpResponse.bodyAsText()

            // A body carrying an error message is reported as an error, unless the check-in only awaits confirmation.
            runCatching {
                jsonNonstrict.decodeFromString<ErrorResponse?>(
                    responseString
                )?.error.let {
                    // The lambda is inline, so this return exits checkOut itself. Any other body,
                    // including one that fails to parse as ErrorResponse (that failure is
                    // swallowed by runCatching), falls through to the normal decode below.
                    if (it != null && it.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val errorCode = ErrorCode.withValue(it.messageID)
                        val errorMessage = I18n.get(
                            errorCode = errorCode,
                            errorLocation = location,
                            errorCodeValue = it.messageID
                        )
                        return Result.error(Error(it.messageID, errorMessage))
                    }
                }
            }

            // A body that is neither an error nor a valid response throws SerializationException
            // here and is reported as InvalidResponse.
            return Result.success(
                jsonNonstrict.decodeFromString<CheckOut.Response>(
                    responseString
                )
            )
        } catch (e: ResponseException) {
            val error = Error(
                code = e.response.status.value,
                message = e.message ?: ""
            )
            // The HTTP status stays as the nested error's code. Only 401 maps to Unauthorized;
            // every other status becomes RequestFailed.
            val errorCode = if (e.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }
            return Result.error(Error(errorCode, location, error))
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "Socket timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, location))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "Connect timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, location))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "Request timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, location))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "No internet connection" }
            return Result.error(Error(ErrorCode.NoInternetConnection, location))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Invalid response" }
            return Result.error(Error(ErrorCode.InvalidResponse, location))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            // A nested UnknownError is attached only when the throwable has a message. Otherwise
            // the nested error is null.
            return Result.error(Error(ErrorCode.RequestFailed, error = e.message?.run {
                Error(
                    ErrorCode.UnknownError.code,
                    this
                )
            }))
        }
    }

}
