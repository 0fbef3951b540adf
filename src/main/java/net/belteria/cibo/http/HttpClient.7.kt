package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

import net.belteria.cibo.Error as CiCoError
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.http.models.TicketDetails
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

class HttpClient(
    private val configuration: Configuration
) {

    private lateinit var httpClient: io.ktor.client.HttpClient

    // Posts the payload as JSON and maps the response or any failure to a Result.
    private suspend inline fun <reified Payload, reified Response: Any> post(endpoint: String, payload: Payload, accessToken: String): Result<Response> {
        // The endpoint is appended verbatim, so it must start with a slash when baseUrl has no
        // trailing one.
        val url = "${configuration.baseUrl}$endpoint"
        return try {
            val response = httpClient.post {
                url(url)
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
            }
            // String and Boolean responses skip the error-object check and are read straight from
            // the body.
            if (Response::class != String::class && Response::class != Boolean::class) {
                val body = response.bodyAsText()
                // The server may answer with an error object instead of the expected response.
                runCatching {
                    val error = jsonNonstrict.decodeFromString<ErrorResponse?>(body)?.error
                    // ActiveCheckInWithoutConfirmation is not treated as a failure: its body falls
                    // through and is decoded as the normal response.
                    if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val code = ErrorCode.withValue(error.messageID)
                        // runCatching is inline, so this return leaves post itself with the error.
                        return Result.error(CiCoError(error.messageID, I18n.get(code, null, error.messageID)))
                    }
                }
                Result.success(jsonNonstrict.decodeFromString<Response>(body))
            } else {
                Result.success(response.body<Response>())
            }
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "HttpClient::post failed with SocketTimeoutException" }
            Result.error(CiCoError(ErrorCode.RequestTimeOut, null))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "HttpClient::post failed with ConnectTimeoutException" }
            Result.error(CiCoError(ErrorCode.RequestTimeOut, null))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "HttpClient::post failed with HttpRequestTimeoutException" }
            Result.error(CiCoError(ErrorCode.RequestTimeOut, null))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "HttpClient::post failed with IOException" }
            Result.error(CiCoError(ErrorCode.NoInternetConnection, null))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "HttpClient::post failed with SerializationException" }
            Result.error(CiCoError(ErrorCode.InvalidResponse, null))
        } catch (e: ResponseException) {
            val cause = CiCoError(e.response.status.value, e.message ?: "")
            val code = if (e.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }
            Result.error(CiCoError(code, null, cause))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "HttpClient::post failed with Throwable" }
            Result.error(
                CiCoError(ErrorCode.RequestFailed,
                    cause = e.message?.let {
                        CiCoError(ErrorCode.UnknownError.code, it)
                    }
                )
            )
        }
    }
    suspend fun getTicketDetails(payload: TicketDetails.Payload, accessToken: String): Result<TicketDetails.Response> =
        post("/CiBo/CiCo/TicketDetails", payload, accessToken)

}
