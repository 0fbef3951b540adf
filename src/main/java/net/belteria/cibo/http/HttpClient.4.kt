package net.belteria.cibo.http

import io.ktor.client.HttpClient as KtorHttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.CheckInConfirmed
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

class HttpClient(
    private val configuration: Configuration,
    private var httpClient: KtorHttpClient,
) {

    suspend fun confirmCheckIn(
        payload: CheckInConfirmed.Payload,
        accessToken: String,
    ): Result<CheckInConfirmed.Response> {
        val errorLocation = ErrorLocation.CheckIn
        return try {
            val httpResponse = httpClient.post("${configuration.baseUrl}/CiBo/CiCo/CheckInConfirmed") {
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
            }
            // String and Boolean bodies are read directly, everything else is parsed from the text
            if (CheckInConfirmed.Response::class == String::class ||
                CheckInConfirmed.Response::class == Boolean::class
            ) {
                return Result.success(httpResponse.body<CheckInConfirmed.Response>())
            }
            val bodyString = httpResponse.bodyAsText()
            // An error body is a failure, unless it only reports an active check-in without confirmation
            runCatching {
                // The error body is tried first. If it does not parse as an ErrorResponse,
                // runCatching swallows the failure and the body is decoded as a normal response
                // below.
                val errorResponse = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, bodyString)
                val error = errorResponse?.error
                // An ActiveCheckInWithoutConfirmation error is not a failure here; it falls
                // through and the same body is decoded as CheckInConfirmed.Response.
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val code = ErrorCode.withValue(error.messageID)
                    val message = I18n.get(code, errorLocation, error.messageID)
                    // runCatching is inline, so this return leaves confirmCheckIn directly instead
                    // of only ending the lambda.
                    return Result.error(Error(error.messageID, message))
                }
            }
            // A body that matches neither shape throws SerializationException here and becomes
            // InvalidResponse.
            jsonNonstrict.decodeFromString(CheckInConfirmed.Response.serializer(), bodyString).run { Result.success(this) }
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "handleResponse 3" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "handleResponse 4" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "handleResponse 5" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "handleResponse 6" }
            Result.error(Error(ErrorCode.NoInternetConnection, errorLocation))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "handleResponse 7" }
            Result.error(Error(ErrorCode.InvalidResponse, errorLocation))
        } catch (e: ResponseException) {
            val message = e.message ?: ""
            // Only 401 maps to Unauthorized; every other non-success status becomes RequestFailed.
            val code = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            // The HTTP status value and the exception message are kept as the inner error.
            Result.error(Error(code, errorLocation, Error(e.response.status.value, message)))
        } catch (t: Throwable) {
            belteriaLogger.error(t) { "handleResponse 8" }
            Result.error(
                Error(
                    ErrorCode.RequestFailed,
                    innerError = t.message?.let { Error(ErrorCode.UnknownError.code, it) },
                )
            )
        }
    }
}
