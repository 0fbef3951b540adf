package net.belteria.cibo.http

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
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.http.models.MyTickets
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict
import java.io.IOException
import java.net.SocketTimeoutException

internal class HttpClient(
    private val configuration: Configuration,
) {

    private var httpClient: io.ktor.client.HttpClient

    suspend fun getMyTickets(
        payload: MyTickets.Payload?,
        accessToken: String
    ): Result<MyTickets.Response> = try {
        val response = httpClient.post {
            url(configuration.baseUrl + "/CiBo/CiCo/MyTickets")
            contentType(ContentType.Application.Json)
            bearerAuth(accessToken)
            setBody(payload)
        }

        val text = response.bodyAsText()

        // A body that parses as an error response is reported as an error,
        // unless it is an active check-in that still awaits confirmation.
        runCatching {
            // The nullable serializer lets a JSON null body decode to null instead of throwing.
            val errorType = ErrorResponse.serializer().nullable
            val error = jsonNonstrict.decodeFromString<ErrorResponse?>(errorType, text)?.error
            // An active check-in awaiting confirmation falls through and is decoded as a normal
            // response below.
            if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                val errorCode = ErrorCode.withValue(error.messageID)
                val message = I18n.get(errorCode, null, error.messageID)
                // runCatching is inline, so this return exits getMyTickets itself. Any exception
                // thrown inside the block is swallowed, and the body is then decoded as a normal
                // response.
                return Result.error(Error(error.messageID, message))
            }
        }

        Result.success(jsonNonstrict.decodeFromString(MyTickets.Response.serializer(), text))
    } catch (exc: SocketTimeoutException) {
        belteriaLogger.error(exc) { "Socket timeout" }
        Result.error(Error(ErrorCode.RequestTimeOut, null))
    } catch (exc: ConnectTimeoutException) {
        belteriaLogger.error(exc) { "Connect timeout" }
        Result.error(Error(ErrorCode.RequestTimeOut, null))
    } catch (exc: HttpRequestTimeoutException) {
        belteriaLogger.error(exc) { "Request timeout" }
        Result.error(Error(ErrorCode.RequestTimeOut, null))
    } catch (exc: IOException) {
        belteriaLogger.error(exc) { "No internet connection" }
        Result.error(Error(ErrorCode.NoInternetConnection, null))
    } catch (exc: SerializationException) {
        belteriaLogger.error(exc) { "Invalid response" }
        Result.error(Error(ErrorCode.InvalidResponse, null))
    } catch (exc: ResponseException) {
        // Unlike the other branches, this one is not logged. The HTTP status code and message go
        // into the nested cause.
        Result.error(
            Error(
                if (exc.response.status == HttpStatusCode.Unauthorized)
                    ErrorCode.Unauthorized
                else
                    ErrorCode.RequestFailed,
                null,
                Error(
                    exc.response.status.value,
                    exc.message ?: ""
                )
            )
        )
    } catch (exc: Throwable) {
        belteriaLogger.error(exc) { "Request failed" }
        Result.error(
            Error(
                ErrorCode.RequestFailed,
                cause = exc.message?.let {
                    Error(
                        ErrorCode.UnknownError.code,
                        it
                    )
                }
            )
        )
    }

}
