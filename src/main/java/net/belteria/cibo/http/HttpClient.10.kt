package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.http.models.OrderWindow
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict

class HttpClient(private val configuration: Configuration) {

    /**
     * The same jsonNonstrict instance backs content negotiation and the manual decodes, so both
     * parse with the same rules.
     */
    private var httpClient = io.ktor.client.HttpClient {
        install(ContentNegotiation) {
            json(jsonNonstrict)
        }
    }

    suspend fun getOrderWindows(payload: OrderWindow.Payload, accessToken: String): Result<OrderWindow.Response> = try {
        val httpResponse = httpClient.post {
            url("${configuration.baseUrl}/CiBo/CiCo/OrderWindow")
            contentType(ContentType.Application.Json)
            bearerAuth(accessToken)
            setBody(payload)
        }

        // Plain string and boolean results are read directly, everything else is parsed from the text body
        val responseClass: KClass<*> = OrderWindow.Response::class
        if (responseClass == String::class || responseClass == Boolean::class) {
            return Result.success(httpResponse.body<OrderWindow.Response>())
        }

        val response = httpResponse.bodyAsText()

        // A body that parses as an error response becomes an error result,
        // except for ActiveCheckInWithoutConfirmation; parse failures here are ignored
        runCatching {
            // Decoding as ErrorResponse? lets a successful body without an error object yield null
            // and fall through to the OrderWindow decode below.
            jsonNonstrict.decodeFromString<ErrorResponse?>(response)
                .let { errorResponse ->
                    errorResponse?.error?.takeIf { it.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code }
                        ?.let { error ->
                            return Result.error(
                                Error(
                                    code = error.messageID,
                                    message = I18n.get(ErrorCode.withValue(error.messageID), null, error.messageID)
                                )
                            )
                        }
                }
        }

        // A SerializationException thrown here is caught below and reported as InvalidResponse.
        Result.success(jsonNonstrict.decodeFromString<OrderWindow.Response>(response))

    } catch (exception: SocketTimeoutException) {
        belteriaLogger.error(exception) { "Request failed: socket timeout" }
        Result.error(Error(ErrorCode.RequestTimeOut, null))
    } catch (exception: ConnectTimeoutException) {
        belteriaLogger.error(exception) { "Request failed: connect timeout" }
        Result.error(Error(ErrorCode.RequestTimeOut, null))
    } catch (exception: HttpRequestTimeoutException) {
        belteriaLogger.error(exception) { "Request failed: request timeout" }
        Result.error(Error(ErrorCode.RequestTimeOut, null))
    } catch (exception: IOException) {
        belteriaLogger.error(exception) { "Request failed: no connection" }
        Result.error(Error(ErrorCode.NoInternetConnection, null))
    } catch (exception: SerializationException) {
        belteriaLogger.error(exception) { "Request failed: invalid response" }
        Result.error(Error(ErrorCode.InvalidResponse, null))
    } catch (exception: ResponseException) {
        // The HTTP status code and message are kept as the cause. Only 401 gets its own UI code,
        // and every other status maps to RequestFailed.
        val error = Error(code = exception.response.status.value, message = exception.message ?: "")
        val uiCode = when (exception.response.status) {
            HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
            else -> ErrorCode.RequestFailed
        }
        Result.error(
            Error(
                uiCode,
                null,
                error
            )
        )
    } catch (throwable: Throwable) {
        // This is the catch-all for anything not matched above. The throwable's message becomes an
        // UnknownError cause, and there is no cause when the message is null.
        belteriaLogger.error(throwable) { "Request failed" }
        Result.error(
            Error(
                code = ErrorCode.RequestFailed,
                cause = throwable.message?.let { Error(code = ErrorCode.UnknownError.code, message = it) })
        )
    }
}
