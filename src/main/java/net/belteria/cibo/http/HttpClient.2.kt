package net.belteria.cibo.http

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.BestPrice
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

// Excerpt of the HttpClient class: this part shows the suspending request
// that posts a best-price payload and maps the outcome, including every
// failure, to a Result. Members used here and declared elsewhere:
//   val belteriaLogger: Logger   (the class logger, a property of the class)
//   var httpClient: io.ktor.client.HttpClient   (the underlying ktor client)
internal class HttpClient(private val configuration: Configuration) {

    // region API Events
    suspend fun getBestPrice(payload: BestPrice.Payload, accessToken: String): Result<BestPrice.Response> {
        return try {
            val response: HttpResponse = httpClient.request {
                url("${configuration.baseUrl}/CiBo/CiCo/BestPrice")
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                method = HttpMethod.Post
            }

            val rawData = response.bodyAsText()

            // A body that is not an error response is ignored here and parsed as the regular response below
            runCatching {
                // The nullable serializer turns a JSON null body into null instead of throwing.
                val result = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, rawData)

                // ActiveCheckInWithoutConfirmation is deliberately not treated as an error, so
                // that body falls through and is parsed as a regular BestPrice response.
                result?.error?.takeIf { it.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code }?.let { error ->
                    val code = ErrorCode.withValue(error.messageID)
                    val message = I18n.get(code, null, error.messageID)
                    // runCatching is inline, so this return exits getBestPrice itself; it is not
                    // an exception and is not swallowed.
                    return Result.error(Error(error.messageID, message))
                }
            }
            // A SerializationException thrown here is not inside runCatching, so it reaches the
            // catch below and becomes InvalidResponse.
            Result.success(jsonNonstrict.decodeFromString(BestPrice.Response.serializer(), rawData))
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so the timeout catches must stay above the
            // IOException catch or timeouts would be reported as NoInternetConnection.
            belteriaLogger.error(e) { "08C96110 SocketTimeoutException" }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "08C96111 ConnectTimeoutException" }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "08C96112 HttpRequestTimeoutException" }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "08C96113 IOException" }
            Result.error(Error(ErrorCode.NoInternetConnection, null))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "08C96114 SerializationException" }
            Result.error(Error(ErrorCode.InvalidResponse, null))
        } catch (e: ResponseException) { // error status returned by the server
            val statusCode = e.response.status.value
            val code = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            // The outer error carries the mapped code and the inner one the raw HTTP status, e.g.
            // 401 gives Unauthorized outside and 401 inside.
            Result.error(
                Error(
                    code,
                    null,
                    Error(code = statusCode, message = e.message ?: "")
                )
            )
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "08C96115 getBestPrice" }
            // The inner error is attached only when the throwable has a message.
            Result.error(Error(code = ErrorCode.RequestFailed, internalError = e.message?.let { Error(ErrorCode.UnknownError.code, it) }))
        }
    }
}
