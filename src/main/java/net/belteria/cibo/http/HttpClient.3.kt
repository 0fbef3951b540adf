package net.belteria.cibo.http

import io.ktor.client.call.body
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
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

class HttpClient(
    private val configuration: Configuration,
) {

    private var httpClient: io.ktor.client.HttpClient

    suspend fun checkIn(
        payload: CheckIn.Payload,
        accessToken: String,
    ): Result<CheckIn.Response> {
        val location = ErrorLocation.CheckIn

        return try {
            // The path is appended as is, so baseUrl must not end with a slash.
            val response = httpClient.post(configuration.baseUrl + "/CiBo/CiCo/CheckIn") {
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                timeout {
                    requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds
                }
            }

            // Plain string or boolean bodies are read directly; anything else is first checked for an error response
            val responseClass: KClass<*> = CheckIn.Response::class
            if (responseClass == String::class || responseClass == Boolean::class) {
                return Result.success(response.body<CheckIn.Response>())
            }

            val responseString = response.bodyAsText()
            // A body that does not parse as ErrorResponse is ignored here and falls through to be
            // decoded as CheckIn.Response. The return inside this inline lambda exits checkIn
            // itself, not just the lambda.
            runCatching {
                val error = jsonNonstrict.decodeFromString<ErrorResponse?>(responseString)
                    ?.error

                // An ActiveCheckInWithoutConfirmation message is not treated as a failure; the
                // same body is then decoded as a normal CheckIn.Response.
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val errorCode = ErrorCode.withValue(error.messageID)
                    return Result.error(
                        Error(
                            error.messageID,
                            I18n.get(errorCode, location, error.messageID)
                        )
                    )
                }
            }
            // A body that fits neither shape throws SerializationException, which is reported
            // below as InvalidResponse.
            Result.success(jsonNonstrict.decodeFromString<CheckIn.Response>(responseString))
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "Socket timed out" }
            Result.error(Error(ErrorCode.RequestTimeOut, location))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "Connection timed out" }
            Result.error(Error(ErrorCode.RequestTimeOut, location))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "Request timed out" }
            Result.error(Error(ErrorCode.RequestTimeOut, location))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "No internet connection" }
            Result.error(Error(ErrorCode.NoInternetConnection, location))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Invalid response" }
            Result.error(Error(ErrorCode.InvalidResponse, location))
        } catch (e: ResponseException) {
            // Keeps the HTTP status code and message as the cause; a null message becomes an empty
            // string.
            val error = Error(e.response.status.value, e.message ?: "")

            val errorCode = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            Result.error(Error(errorCode, location, error))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            Result.error(
                Error(
                    ErrorCode.RequestFailed,
                    cause = e.message?.let { Error(ErrorCode.UnknownError.code, it) },
                )
            )
        }
    }
}
