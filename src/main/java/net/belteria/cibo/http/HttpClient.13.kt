package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.AttributeList
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

class HttpClient internal constructor(
    private val configuration: Configuration,

    private var httpClient: io.ktor.client.HttpClient
) {
    /**
     * Posts the payload to the AttributeList endpoint with the bearer token and reports every
     * outcome as a Result, because all throwables are caught below.
     */
    suspend fun getAttributeList(payload: AttributeList.Payload, accessToken: String): Result<AttributeList.Response> {
        try {

            val response = httpClient.request {
                url("${configuration.baseUrl}/CiBo/CiCo/AttributeList")
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                method = HttpMethod.Post
            }

            when (AttributeList.Response::class) {
                String::class,
                Boolean::class -> return Result.success(response.body())
            }
            //Check if response is error
            val bodyAsText = response.bodyAsText()

            // Error-shaped decoding is best effort: a body that fails to parse as ErrorResponse is
            // ignored here and decoded as a normal response instead.
            runCatching {
                val errorResponse = jsonNonstrict.decodeFromString<ErrorResponse?>(bodyAsText)
                val error = errorResponse?.error

                // An active check-in without confirmation is not reported as an error
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val errorCode = ErrorCode.withValue(error.messageID)
                    val localized = I18n.get(errorCode, null, error.messageID)

                    // Returns from getAttributeList itself, not just from the runCatching block.
                    return Result.error(Error(error.messageID, localized))
                }
            }

            // A body that fits neither shape throws SerializationException, reported as
            // InvalidResponse.
            return Result.success(jsonNonstrict.decodeFromString<AttributeList.Response>(bodyAsText))

        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "Socket timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "Connect timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "Request timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "No internet connection" }
            return Result.error(Error(ErrorCode.NoInternetConnection, null))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "Invalid response" }
            return Result.error(Error(ErrorCode.InvalidResponse, null))
        } catch (e: ResponseException) {
            // The HTTP status is kept as the underlying error; 401 becomes Unauthorized and any
            // other status becomes RequestFailed.
            val statusCode = e.response.status.value
            val underlying = Error(statusCode, e.message ?: "")
            val errorCode: ErrorCode = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            return Result.error(Error(errorCode, null, underlying))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            // An underlying error is attached only when the throwable has a message.
            val underlying = e.message?.let { Error(ErrorCode.UnknownError.code, it) }
            return Result.error(Error(ErrorCode.RequestFailed, cause = underlying))
        }
    }

}
