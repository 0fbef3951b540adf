package net.belteria.cibo.http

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
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.CiBoTicketDetails
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

class HttpClient(
    private val configuration: Configuration
) {
    private var httpClient: io.ktor.client.HttpClient

    suspend fun getCiBoTicketDetails(
        payload: CiBoTicketDetails.Payload,
        accessToken: String
    ): Result<CiBoTicketDetails.Response> {

        // Catch order matters: the three timeout exceptions are IOExceptions too, so they must
        // stay above the IOException clause or they would be reported as a missing internet
        // connection.
        return try {
            val response = httpClient.post("${configuration.baseUrl}/CiBo/CiCo/CiBoTicketDetails") {
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
            }

            val responseClass: KClass<*> = CiBoTicketDetails.Response::class
            if (responseClass != String::class && responseClass != Boolean::class) {
                // The body is read once as text so it can be decoded twice, first as an error
                // object and then as the response.
                val body = response.bodyAsText()

                // An error object in the body is reported as failure, except for an
                // active check-in that still awaits confirmation; unparsable bodies are ignored here
                runCatching {
                    val errorResponse = jsonNonstrict.decodeFromString<ErrorResponse?>(body)
                    val error = errorResponse?.error
                    if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val code = ErrorCode.withValue(error.messageID)
                        // runCatching is inline, so this return leaves getCiBoTicketDetails and
                        // skips decoding the body as a response.
                        return Result.error(Error(error.messageID, I18n.get(code, null, error.messageID)))
                    }
                }

                // If this decoding fails, it ends in the SerializationException clause and is
                // reported as InvalidResponse.
                Result.success(jsonNonstrict.decodeFromString<CiBoTicketDetails.Response>(body))
            } else {
                Result.success(response.body<CiBoTicketDetails.Response>())
            }
        } catch (t: SocketTimeoutException) {
            belteriaLogger.error(t) { "[HttpClient] - Request timeout while calling API." }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (t: ConnectTimeoutException) {
            belteriaLogger.error(t) { "[HttpClient] - Connection timeout." }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (t: HttpRequestTimeoutException) {
            belteriaLogger.error(t) { "[HttpClient] - Request timeout." }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (t: IOException) {
            belteriaLogger.error(t) { "[HttpClient] - Host unreachable, check internet connection." }
            Result.error(Error(ErrorCode.NoInternetConnection, null))
        } catch (t: SerializationException) {
            belteriaLogger.error(t) { "[HttpClient] - Invalid response, could not parse." }

            Result.error(Error(ErrorCode.InvalidResponse, null))
        } catch (t: ResponseException) {
            // The HTTP status code is kept on the nested cause, so callers can still see it after
            // it is mapped to a broader error code.
            val error = Error(message = t.message ?: "", code = t.response.status.value)

            val code =
                if (t.response.status == HttpStatusCode.Unauthorized) ErrorCode.Unauthorized
                else ErrorCode.RequestFailed

            Result.error(
                Error(
                    code,
                    null,
                    error
                )
            )
        } catch (t: Throwable) {
            belteriaLogger.error(t) { "[HttpClient] - Could not process http request." }

            Result.error(
                Error(
                    code = ErrorCode.RequestFailed,
                    cause = t.message?.let { Error(message = it, code = ErrorCode.UnknownError.code) }
                )
            )
        }
    }

}
