package net.belteria.cibo.http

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
import io.ktor.util.reflect.typeInfo

import java.io.IOException
import java.net.SocketTimeoutException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable

import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.http.models.TrackingBundle
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.Bundle

/**
 * HTTP client of the backend. [postTrackingBundle] posts a tracking bundle
 * and maps the response or any failure to a result.
 */
internal class HttpClient {

    private var httpClient: io.ktor.client.HttpClient

    private val configuration: Configuration

    suspend fun postTrackingBundle(payload: Bundle, accessToken: String): Result<TrackingBundle.Response> {
       return try {
           val response =  httpClient.post("${configuration.baseUrl}/Tracking/App/TrackingBundle") {
               contentType(ContentType.Application.Json)
               bearerAuth(accessToken)
               setBody(payload)
           }

           // Plain string or boolean bodies are read directly by ktor
           if (TrackingBundle.Response::class == String::class || TrackingBundle.Response::class == Boolean::class) {
               return Result.success(
                   response.call.bodyNullable(typeInfo<TrackingBundle.Response>()) as TrackingBundle.Response
               )
           }

           // The body is read once as text because it may be decoded twice: first as an error,
           // then as the response.
           val text = response.bodyAsText()

           // A body carrying an error message (other than an active check-in awaiting confirmation) fails the request
           runCatching {
               // Any decoding failure here is swallowed by runCatching, so a body that is not an
               // error shape goes on to be decoded as a normal response.
               val errorResponse = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, text)
               val apiError = errorResponse?.error
               // ActiveCheckInWithoutConfirmation is not a failure; that body falls through and is
               // decoded as a response.
               if (apiError != null && apiError.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                   val code = ErrorCode.withValue(apiError.messageID)
                   return Result.error(
                       Error(apiError.messageID, I18n.get(code, ErrorLocation.CheckOut, apiError.messageID))
                   )
               }
           }

           // A body that does not match the response throws SerializationException, which is
           // reported as InvalidResponse.
           val result = jsonNonstrict.decodeFromString(
               TrackingBundle.Response.serializer(),
               text
           )

           Result.success(result)
        } catch (exception: SocketTimeoutException) {
               // Timeout catches come before IOException, which SocketTimeoutException extends, so
               // timeouts map to RequestTimeOut rather than NoInternetConnection.
               belteriaLogger.error(exception) { "Socket timeout" }
               Result.error(Error(ErrorCode.RequestTimeOut, ErrorLocation.CheckOut))
           } catch (exception: ConnectTimeoutException) {
               belteriaLogger.error(exception) { "Connect timeout" }
               Result.error(Error(ErrorCode.RequestTimeOut, ErrorLocation.CheckOut))
           } catch (exception: HttpRequestTimeoutException) {
               belteriaLogger.error(exception) { "Request timeout" }
               Result.error(Error(ErrorCode.RequestTimeOut, ErrorLocation.CheckOut))
           } catch (exception: IOException) {
               belteriaLogger.error(exception) { "No internet connection" }
               Result.error(Error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut))
           } catch (exception: SerializationException) {
               belteriaLogger.error(exception) { "Invalid response" }
               Result.error(Error(ErrorCode.InvalidResponse, ErrorLocation.CheckOut))
           } catch (exception: ResponseException) {
               // A 401 status maps to Unauthorized and any other status to RequestFailed; the
               // status number and message are kept as the nested error.
               Result.error(
                   Error(
                       if (exception.response.status == HttpStatusCode.Unauthorized) ErrorCode.Unauthorized else ErrorCode.RequestFailed,
                       ErrorLocation.CheckOut,
                       Error(
                           exception.response.status.value,
                           exception.message.orEmpty()
                       )
                   )
               )
           } catch (exception: Throwable) {
               belteriaLogger.error(exception) { "Request failed" }
               // The underlying error is attached only when the exception has a message.
               Result.error(Error(ErrorCode.RequestFailed, underlyingError = exception.message?.let { Error(ErrorCode.UnknownError.code, it) }))
           }
    }
}
