/*
 * Wraps one configured Ktor client and exposes a suspend call per backend endpoint, each returning
 * a Result instead of throwing. Most calls post a JSON payload to a path under
 * configuration.baseUrl with a bearer token. They read the body as text and first probe it for a
 * server error object, decoding the expected model only when there is none or when it carries only
 * the active-check-in-without-confirmation message. Cancellation is rethrown; every other failure
 * becomes an error result with an ErrorCode, so any timeouts, I/O, parse or HTTP status problems
 * share one mapping. The shared client is the only state, and checkIn and checkOut are the only
 * calls that override its request timeout.
 */
package net.belteria.cibo.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging as KtorLogging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.HttpClient as KtorHttpClient
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.typeInfo
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.AttributeList
import net.belteria.cibo.http.models.BestPrice
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.CheckInConfirmed
import net.belteria.cibo.http.models.CheckOut
import net.belteria.cibo.http.models.CiBoTicketDetails
import net.belteria.cibo.http.models.Entitlement
import net.belteria.cibo.http.models.ErrorResponse
import net.belteria.cibo.http.models.MyTickets
import net.belteria.cibo.http.models.OrderWindow
import net.belteria.cibo.http.models.TicketDetails
import net.belteria.cibo.http.models.TrackingBundle
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.error
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.Bundle
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * The catch (Throwable) blocks that end each request method are what this suppression covers. The
 * constructor context is not stored as a property; it is captured only by the client's
 * default-header setup below.
 */
@Suppress("TooGenericExceptionCaught")
internal class HttpClient(
    private val configuration: Configuration,
    context: Context,
) {

    /**
     * Created on first use and shared by the Ktor logging bridge and by every failure branch, so
     * no logger is obtained until something is actually logged.
     */
    private val belteriaLogger by lazy { Logging.logger("Ktor") }
    /**
     * This single client serves every request method, so any plugin or default changed here
     * affects each endpoint at once.
     */
    private var httpClient = KtorHttpClient {

        // With expectSuccess on, Ktor throws a ResponseException for non-2xx statuses, which is
        // why each method has a ResponseException branch. A 2xx reply can still carry an error
        // object in its body, which the text probes in each method handle.
        expectSuccess = true

        install(KtorLogging) {
            // Forwards Ktor's request/response logging to the library logger
            logger = object : Logger {
                override fun log(message: String) {
                    belteriaLogger.debug { message }
                }
            }
            // ALL includes headers and bodies of both requests and responses in the debug output
            // passed to the logger above.
            level = LogLevel.ALL
        }

        // Installed with no defaults here. The timeout { } blocks in checkIn and checkOut rely on
        // this plugin being installed; the other calls set no per-request timeout.
        install(HttpTimeout)

        install(ContentNegotiation) {
            // Ktor's setBody and body() conversions use this JSON instance, and the manual
            // decodeFromString calls below use the same one, so both paths parse alike.
            json(jsonNonstrict)
        }

        // These defaults are added to every request built by this client.
        install(DefaultRequest) {
            headers {
                // DeviceInfo is built from the constructor context to supply the app identifier
                // and version.
                val info = DeviceInfo(context)
                // The agent joins a fixed library identifier with the host app's values. For
                // example, appIdentifier "shop" and appVersion "1.2" end the header with
                // "shop/1.2".
                userAgent("net.belteria.cibo/3.0.3 ${info.appIdentifier}/${info.appVersion}")
                // A fixed API version header sent with every request, alongside the User-Agent.
                append("x-belteria-api", "2.0")
            }
        }
    }

    /**
     * Generic form of the handling each endpoint writes out in full: run block, probe the text
     * body for an error object, else decode T, and map exceptions to error results tagged with
     * errorLocation. Because it is inline with reified T, T::class and decodeFromString<T> resolve
     * at each call site, and block runs inline in the caller's coroutine.
     */
    private suspend inline fun <reified T> handleResponse(
        errorLocation: ErrorLocation? = null,
        block: () -> HttpResponse
    ): Result<T> {

        return try {

            // The request is made only here inside the try, so all of its failures reach the
            // catches below.
            val response: HttpResponse = block()

            // String and Boolean use Ktor's own body() conversion; every other type goes through
            // text so the error probe can run first. For example, T = String returns the raw body
            // unchanged.
            return if (T::class != String::class && T::class != Boolean::class) {
                // The body is read once as text, and that same string feeds both the probe and the
                // final decode.
                val stringBody: String = response.bodyAsText()
                // A body carrying an error object is reported as an error, unless it only asks for check-in confirmation
                runCatching {
                    // The nullable serializer lets a literal JSON null body decode to null and
                    // fall through to the normal decode instead of failing.
                    val errorResponse = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, stringBody)
                    errorResponse?.error?.let { error ->
                        if (error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                            // The numeric messageID is mapped to an ErrorCode so I18n can choose
                            // the text. The raw messageID is also passed along and kept as the
                            // result's code.
                            val code = ErrorCode.withValue(error.messageID)
                            // Because runCatching is inline, this return leaves handleResponse
                            // itself, not just the lambda. An exception thrown while probing is
                            // swallowed by runCatching instead.
                            return Result.error(
                                Error(
                                    error.messageID,
                                    I18n.get(code, errorLocation, error.messageID)
                                )
                            )
                        }
                    }
                }
                // This decode is not wrapped, so a SerializationException here is caught below as
                // InvalidResponse.
                Result.success(jsonNonstrict.decodeFromString<T>(stringBody))
            } else {
                // For String and Boolean, Ktor's content conversion produces the value without the
                // error probe.
                val v: T = response.body()
                Result.success(v)
            }
        } catch (exception: SocketTimeoutException) {
            // SocketTimeoutException is an IOException subtype. This catch must stay above the
            // IOException catch, or a socket timeout would be reported as NoInternetConnection.
            belteriaLogger.error(exception) { "Socket timeout" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (exception: ConnectTimeoutException) {
            // Raised when the connection cannot be opened in time. It gets the same RequestTimeOut
            // code as the other timeouts.
            belteriaLogger.error(exception) { "Connect timeout" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (exception: HttpRequestTimeoutException) {
            // Thrown by the HttpTimeout plugin when a request exceeds its configured limit.
            belteriaLogger.error(exception) { "Request timeout" }
            Result.error(Error(ErrorCode.RequestTimeOut, errorLocation))
        } catch (exception: IOException) {
            belteriaLogger.error(exception) { "IO failure" }
            // Any remaining I/O failure, such as an unreachable host, becomes
            // NoInternetConnection.
            Result.error(Error(ErrorCode.NoInternetConnection, errorLocation))
        } catch (exception: SerializationException) {
            belteriaLogger.error(exception) { "Serialization failure" }
            // Reached from the final decode or from body(); failures inside the probe never get
            // here.
            Result.error(Error(ErrorCode.InvalidResponse, errorLocation))
        } catch (t: ResponseException) {
            // Ktor's message for the failed status becomes the cause's text, with null turned into
            // an empty string.
            val errorBody = t.message ?: ""
            // The cause keeps the HTTP status number as its code. For example, a 404 gives cause
            // code 404 under RequestFailed, while a 401 gives Unauthorized.
            val causeError = Error(t.response.status.value, errorBody)
            val code = when (t.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            // Unlike the other failure branches, status failures are not logged.
            return Result.error(Error(code, errorLocation, causeError))
        } catch (t: CancellationException) {
            // A cancelled caller stops here; its cancellation is not a request error.
            throw t
        } catch (t: Throwable) {
            // Catches anything not matched above and logs it with its stack.
            belteriaLogger.error(t) { "Unknown failure" }
            // A throwable without a message yields no cause at all.
            val causeError: Error? = t.message?.let {
                Error(ErrorCode.UnknownError.code, it)
            }
            Result.error(Error(ErrorCode.RequestFailed, cause = causeError))
        }
    }

    // region API Events
    suspend fun getBestPrice(payload: BestPrice.Payload, accessToken: String): Result<BestPrice.Response> {
        // Sends the BestPrice payload through the generic request builder, then applies the same
        // probe and failure mapping as the other endpoints. Every error result here carries no
        // error location, and server error text is looked up without one.
        return try {
            val response: HttpResponse = httpClient.request {
                url("${configuration.baseUrl}/CiBo/CiCo/BestPrice")
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                // Setting method here makes this a POST; a request built this way otherwise
                // defaults to GET.
                method = HttpMethod.Post
            }

            // The body is read as text so the error probe and the model decode share one read.
            val rawData = response.bodyAsText()

            // A body that is not an error response is ignored here and parsed as the regular response below
            runCatching {
                val result = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, rawData)

                // takeIf drops the active-check-in-without-confirmation message. That case, a
                // missing error and a null body all fall through to the BestPrice.Response decode.
                result?.error?.takeIf { it.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code }?.let { error ->
                    val code = ErrorCode.withValue(error.messageID)
                    val message = I18n.get(code, null, error.messageID)
                    // This non-local return exits getBestPrice with the error result, rather than
                    // ending only the runCatching block.
                    return Result.error(Error(error.messageID, message))
                }
            }
            // A decoding failure here surfaces as a SerializationException and maps to
            // InvalidResponse.
            Result.success(jsonNonstrict.decodeFromString(BestPrice.Response.serializer(), rawData))
        } catch (e: SocketTimeoutException) {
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
            // The status number is kept for the cause. For example, 503 stays 503 while the outer
            // code becomes RequestFailed.
            val statusCode = e.response.status.value
            val code = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            Result.error(
                Error(
                    code,
                    null,
                    Error(code = statusCode, message = e.message ?: "")
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so the caller's coroutine still stops. It must stay above the Throwable
            // catch, which would otherwise swallow it.
            throw e
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "08C96115 getBestPrice" }
            // Only the message of an unexpected throwable is kept, as an UnknownError cause; with
            // no message the cause is null.
            Result.error(Error(code = ErrorCode.RequestFailed, cause = e.message?.let { Error(ErrorCode.UnknownError.code, it) }))
        }
    }

    /**
     * Posts the check-in payload and returns the decoded response. Timeouts, I/O, parse and status
     * failures carry ErrorLocation.CheckIn, and a server error's text is looked up for that
     * location.
     */
    suspend fun checkIn(
        payload: CheckIn.Payload,
        accessToken: String,
    ): Result<CheckIn.Response> {
        val location = ErrorLocation.CheckIn

        return try {
            val response = httpClient.post(configuration.baseUrl + "/CiBo/CiCo/CheckIn") {
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                timeout {
                    // The configured duration is converted to whole milliseconds and
                    // sub-millisecond parts are dropped. For example, 30 seconds gives 30000.
                    requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds
                }
            }

            // Plain string or boolean bodies are read directly; anything else is first checked for an error response
            val responseClass: KClass<*> = CheckIn.Response::class
            if (responseClass == String::class || responseClass == Boolean::class) {
                // This read skips the error probe that the text path below performs.
                return Result.success(response.body<CheckIn.Response>())
            }

            val responseString = response.bodyAsText()
            runCatching {
                // Decoding into the nullable ErrorResponse type lets a literal null body give null
                // instead of throwing.
                val error = jsonNonstrict.decodeFromString<ErrorResponse?>(responseString)
                    ?.error

                // Both conditions must hold to report an error: a body with no error object, or
                // with only the unconfirmed active check-in message, goes on to decode as
                // CheckIn.Response.
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val errorCode = ErrorCode.withValue(error.messageID)
                    // Returns from checkIn directly; runCatching only swallows exceptions raised
                    // by the probe's decode.
                    return Result.error(
                        Error(
                            error.messageID,
                            I18n.get(errorCode, location, error.messageID)
                        )
                    )
                }
            }
            // Reached when the probe found nothing to report or could not parse the body;
            // malformed JSON fails here as InvalidResponse.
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
            // The cause pairs the HTTP status number with Ktor's message, or empty text when the
            // message is null.
            val error = Error(e.response.status.value, e.message ?: "")

            // Only 401 is singled out. For example, a 403 or a 500 both map to RequestFailed.
            val errorCode = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            Result.error(Error(errorCode, location, error))
        } catch (e: CancellationException) {
            throw e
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

    /**
     * Posts the confirmation payload without a per-request timeout and handles the reply like
     * checkIn. ErrorLocation.CheckIn is used both for timeouts, I/O, parse and status failures and
     * for the server error text.
     */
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
                // This branch returns Ktor's conversion without probing for an error object.
                return Result.success(httpResponse.body<CheckInConfirmed.Response>())
            }
            val bodyString = httpResponse.bodyAsText()
            // An error body is a failure, unless it only reports an active check-in without confirmation
            runCatching {
                // The nullable serializer accepts a null JSON body as "no error".
                val errorResponse = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, bodyString)
                val error = errorResponse?.error
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val code = ErrorCode.withValue(error.messageID)
                    val message = I18n.get(code, errorLocation, error.messageID)
                    // A non-local return out of confirmCheckIn. The raw messageID becomes the code
                    // and the looked-up text becomes the message.
                    return Result.error(Error(error.messageID, message))
                }
            }
            // run passes the decoded response as this into Result.success. A decode failure goes
            // to the SerializationException catch.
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
            val code = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            // For example, a 401 reply gives Error(Unauthorized, CheckIn) whose cause is
            // Error(401, message).
            Result.error(Error(code, errorLocation, Error(e.response.status.value, message)))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            belteriaLogger.error(t) { "handleResponse 8" }
            Result.error(
                Error(
                    ErrorCode.RequestFailed,
                    cause = t.message?.let { Error(ErrorCode.UnknownError.code, it) },
                )
            )
        }
    }

    /**
     * Posts the check-out payload with the configured check-in/out request timeout and returns the
     * decoded response; its failure results carry ErrorLocation.CheckOut. Here the try is a
     * statement and each branch returns explicitly.
     */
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
                    // Uses the same configured duration as checkIn. For example, 45 seconds gives
                    // 45000 ms.
                    requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds
                }
            }

            val responseString = httpResponse.bodyAsText()

            // A body carrying an error message is reported as an error, unless the check-in only awaits confirmation.
            runCatching {
                // The reified call selects the nullable ErrorResponse serializer, so a null body
                // gives null.
                jsonNonstrict.decodeFromString<ErrorResponse?>(
                    responseString
                )?.error.let {
                    if (it != null && it.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val errorCode = ErrorCode.withValue(it.messageID)
                        val errorMessage = I18n.get(
                            errorCode = errorCode,
                            errorLocation = location,
                            errorCodeValue = it.messageID
                        )
                        // A non-local return from checkOut. The code is the raw messageID, not the
                        // mapped ErrorCode.
                        return Result.error(Error(it.messageID, errorMessage))
                    }
                }
            }

            // A decode failure here is caught below as InvalidResponse.
            return Result.success(
                jsonNonstrict.decodeFromString<CheckOut.Response>(
                    responseString
                )
            )
        } catch (e: ResponseException) {
            // ResponseException does not derive from IOException, so listing it first does not
            // change which branch a timeout or I/O failure reaches.
            val error = Error(
                code = e.response.status.value,
                message = e.message ?: ""
            )
            // For example, a 401 gives Unauthorized with cause code 401; any other status gives
            // RequestFailed.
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
        } catch (e: CancellationException) {
            // Must come before the Throwable catch so cancellation still propagates to the caller.
            throw e
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            // run turns a non-null message into an UnknownError cause; a null message leaves the
            // cause null.
            return Result.error(Error(ErrorCode.RequestFailed, cause = e.message?.run {
                Error(
                    ErrorCode.UnknownError.code,
                    this
                )
            }))
        }
    }

    /**
     * Posts the ticket-details payload and returns the decoded response. No error location is
     * attached to any error result, and server error text is looked up without one.
     */
    suspend fun getCiBoTicketDetails(
        payload: CiBoTicketDetails.Payload,
        accessToken: String
    ): Result<CiBoTicketDetails.Response> {

        return try {
            val response = httpClient.post("${configuration.baseUrl}/CiBo/CiCo/CiBoTicketDetails") {
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
            }

            val responseClass: KClass<*> = CiBoTicketDetails.Response::class
            if (responseClass != String::class && responseClass != Boolean::class) {
                val body = response.bodyAsText()

                // An error object in the body is reported as failure, except for an
                // active check-in that still awaits confirmation; unparsable bodies are ignored here
                runCatching {
                    val errorResponse = jsonNonstrict.decodeFromString<ErrorResponse?>(body)
                    val error = errorResponse?.error
                    if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val code = ErrorCode.withValue(error.messageID)
                        // A non-local return from the method. messageID becomes the error code,
                        // and I18n.get supplies the text with no location.
                        return Result.error(Error(error.messageID, I18n.get(code, null, error.messageID)))
                    }
                }

                // This decode sits outside runCatching, so malformed JSON reaches the
                // SerializationException catch.
                Result.success(jsonNonstrict.decodeFromString<CiBoTicketDetails.Response>(body))
            } else {
                // Ktor converts the body directly here, with no probe.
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
            // Named arguments keep the status as the code and Ktor's message, or empty text, as
            // the message.
            val error = Error(message = t.message ?: "", code = t.response.status.value)

            // Only 401 maps to Unauthorized; every other status maps to RequestFailed.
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
        } catch (t: CancellationException) {
            // Rethrown so cancellation of the calling coroutine is not turned into an error
            // result.
            throw t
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

    // Posts the payload as JSON and maps the response or any failure to a Result.
    private suspend inline fun <reified Payload, reified Response: Any> post(endpoint: String, payload: Payload, accessToken: String): Result<Response> {
        // No separator is inserted between baseUrl and endpoint, so one of them must supply the
        // slash; the endpoint passed in the call shown here begins with one. For example, a
        // baseUrl ending in "/api" joins into "/api/CiBo/CiCo/TicketDetails".
        val url = "${configuration.baseUrl}$endpoint"
        return try {
            // No timeout override is set here, unlike checkIn and checkOut.
            val response = httpClient.post {
                url(url)
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
            }
            // Reified Response makes this check resolve per call site. String or Boolean responses
            // skip the probe and use Ktor's conversion.
            if (Response::class != String::class && Response::class != Boolean::class) {
                val body = response.bodyAsText()
                // The server may answer with an error object instead of the expected response.
                runCatching {
                    // A null body decodes to null here and falls through to the typed decode.
                    val error = jsonNonstrict.decodeFromString<ErrorResponse?>(body)?.error
                    if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val code = ErrorCode.withValue(error.messageID)
                        // A non-local return from post, allowed because runCatching is inline.
                        return Result.error(Error(error.messageID, I18n.get(code, null, error.messageID)))
                    }
                }
                // A serializer for Response must be resolvable at the call site for this decode to
                // work.
                Result.success(jsonNonstrict.decodeFromString<Response>(body))
            } else {
                Result.success(response.body<Response>())
            }
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "HttpClient::post failed with SocketTimeoutException" }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "HttpClient::post failed with ConnectTimeoutException" }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "HttpClient::post failed with HttpRequestTimeoutException" }
            Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "HttpClient::post failed with IOException" }
            Result.error(Error(ErrorCode.NoInternetConnection, null))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "HttpClient::post failed with SerializationException" }
            Result.error(Error(ErrorCode.InvalidResponse, null))
        } catch (e: ResponseException) {
            // The cause keeps the status and Ktor's message, with null turned into an empty
            // string.
            val cause = Error(e.response.status.value, e.message ?: "")
            val code = if (e.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }
            Result.error(Error(code, null, cause))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "HttpClient::post failed with Throwable" }
            Result.error(
                Error(ErrorCode.RequestFailed,
                    cause = e.message?.let {
                        Error(ErrorCode.UnknownError.code, it)
                    }
                )
            )
        }
    }
    /**
     * Delegates to post, which infers Payload and Response from the argument and return types.
     */
    suspend fun getTicketDetails(payload: TicketDetails.Payload, accessToken: String): Result<TicketDetails.Response> =
        post("/CiBo/CiCo/TicketDetails", payload, accessToken)


    /**
     * Every exception but a cancellation is caught and returned as an error result, so callers
     * only inspect the Result.
     */
    suspend fun getEntitlement(accessToken: String): Result<Entitlement.Response> {
        // A GET that carries only the bearer token: no body and no content type are sent.
        try {
            val response = httpClient.get("${configuration.baseUrl}/CiBo/CiCo/Entitlement") {
                bearerAuth(accessToken)
            }

            // String and Boolean bodies are read directly, everything else is decoded from the text
            if (Entitlement.Response::class != String::class && Entitlement.Response::class != Boolean::class) {
                val body = response.bodyAsText()

                // first try, if a 400 api error was sent
                runCatching {
                    // if a 400 api error was sent the error field is not null, so create an error result with this data
                    val error = jsonNonstrict.decodeFromString<ErrorResponse?>(body)?.error

                    // special check for .activeCheckInWithoutConfirmation, this case is not treated as an error
                    if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        // A non-local return from getEntitlement, with the raw messageID as the
                        // code and its looked-up text as the message.
                        return Result.error(
                            Error(error.messageID, I18n.get(ErrorCode.withValue(error.messageID), null, error.messageID))
                        )
                    }
                }

                // if no 400 api error was sent, then the entitlement response has to be returned
                return Result.success(jsonNonstrict.decodeFromString<Entitlement.Response>(body))
            }

            // Reached only when the response type is String or Boolean, since the branch above
            // returns in every case.
            return Result.success(response.body<Entitlement.Response>())

        } catch (socketTimeoutException: SocketTimeoutException) {
            belteriaLogger.error(socketTimeoutException) { "Socket timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (connectTimeoutException: ConnectTimeoutException) {
            belteriaLogger.error(connectTimeoutException) { "Connect timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (requestTimeoutException: HttpRequestTimeoutException) {
            belteriaLogger.error(requestTimeoutException) { "Request timeout" }
            return Result.error(Error(ErrorCode.RequestTimeOut, null))
        } catch (ex: IOException) {
            belteriaLogger.error(ex) { "No internet connection" }
            return Result.error(Error(ErrorCode.NoInternetConnection, null))
        } catch (ex: SerializationException) {
            belteriaLogger.error(ex) { "Invalid response" }
            return Result.error(Error(ErrorCode.InvalidResponse, null))
        } catch (ex: ResponseException) {
            // For example, a 401 yields Unauthorized with cause Error(401, message).
            val error = Error(ex.response.status.value, ex.message ?: "")
            val errorCode = if (ex.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }

            return Result.error(Error(errorCode, null, error))
        } catch (ex: CancellationException) {
            // Must stay ahead of the Throwable catch so cancellation is rethrown rather than
            // mapped.
            throw ex
        } catch (ex: Throwable) {
            belteriaLogger.error(ex) { "Request failed" }

            return Result.error(
                Error(
                    ErrorCode.RequestFailed,
                    cause = ex.message?.let { Error(ErrorCode.UnknownError.code, it) }
                )
            )
        }
    }

    /**
     * Posts an optional payload and decodes MyTickets.Response from the body text. With no
     * String/Boolean branch, a received body is always read as text and probed first. Error
     * results carry no location.
     */
    suspend fun getMyTickets(
        payload: MyTickets.Payload?,
        accessToken: String
    ): Result<MyTickets.Response> {
        return try {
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
                // An explicit nullable serializer, passed along with the type argument, lets a
                // null body decode to null.
                val errorType = ErrorResponse.serializer().nullable
                val error = jsonNonstrict.decodeFromString<ErrorResponse?>(errorType, text)?.error
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val errorCode = ErrorCode.withValue(error.messageID)
                    val message = I18n.get(errorCode, null, error.messageID)
                    // Returns from getMyTickets itself, not from the runCatching lambda.
                    return Result.error(Error(error.messageID, message))
                }
            }

            // Malformed or mismatched JSON here maps to InvalidResponse.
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
            // The outer code depends only on whether the status is 401; the cause keeps the actual
            // status number.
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
        } catch (exc: CancellationException) {
            // Rethrown so cancellation stops the caller instead of becoming RequestFailed.
            throw exc
        } catch (exc: Throwable) {
            belteriaLogger.error(exc) { "Request failed" }
            Result.error(
                Error(
                    ErrorCode.RequestFailed,
                    cause = exc.message?.let {
                        // Built only when the throwable has a message; otherwise the cause is
                        // null.
                        Error(
                            ErrorCode.UnknownError.code,
                            it
                        )
                    }
                )
            )
        }
    }

    /**
     * Posts the order-window payload and returns the decoded response. Error results have no
     * location, and server error text is looked up without one.
     */
    suspend fun getOrderWindows(payload: OrderWindow.Payload, accessToken: String): Result<OrderWindow.Response> {
        return try {
            val httpResponse = httpClient.post {
                url("${configuration.baseUrl}/CiBo/CiCo/OrderWindow")
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
            }

            // Plain string and boolean results are read directly, everything else is parsed from the text body
            val responseClass: KClass<*> = OrderWindow.Response::class
            if (responseClass == String::class || responseClass == Boolean::class) {
                // Ktor's conversion for String or Boolean types; the probe is skipped.
                return Result.success(httpResponse.body<OrderWindow.Response>())
            }

            val response = httpResponse.bodyAsText()

            // A body that parses as an error response becomes an error result,
            // except for ActiveCheckInWithoutConfirmation; parse failures here are ignored
            runCatching {
                // A null body decodes to null. takeIf then filters out the unconfirmed active
                // check-in message, so only other messages become errors.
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

            // A decode failure here is caught as InvalidResponse.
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
            // The cause keeps the status number and Ktor's message, with null turned into empty
            // text.
            val error = Error(code = exception.response.status.value, message = exception.message ?: "")
            // 401 maps to Unauthorized, and any other status to RequestFailed.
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
        } catch (throwable: CancellationException) {
            // Rethrown ahead of the Throwable catch so cancellation propagates.
            throw throwable
        } catch (throwable: Throwable) {
            belteriaLogger.error(throwable) { "Request failed" }
            Result.error(
                Error(
                    code = ErrorCode.RequestFailed,
                    cause = throwable.message?.let { Error(code = ErrorCode.UnknownError.code, message = it) })
            )
        }
    }

    /**
     * Posts a tracking Bundle and returns the decoded response. Timeouts, I/O, parse and status
     * failures, as well as the server error text, use ErrorLocation.CheckOut.
     */
    suspend fun postTrackingBundle(payload: Bundle, accessToken: String): Result<TrackingBundle.Response> {
       return try {
           // This path is outside the CiBo/CiCo routes of the other calls, but it shares baseUrl,
           // default headers and token handling.
           val response =  httpClient.post("${configuration.baseUrl}/Tracking/App/TrackingBundle") {
               contentType(ContentType.Application.Json)
               bearerAuth(accessToken)
               setBody(payload)
           }

           // Plain string or boolean bodies are read directly by ktor
           if (TrackingBundle.Response::class == String::class || TrackingBundle.Response::class == Boolean::class) {
               // The nullable read is cast to the non-null type. A null body would make the cast
               // throw, which the Throwable catch turns into RequestFailed.
               return Result.success(
                   response.call.bodyNullable(typeInfo<TrackingBundle.Response>()) as TrackingBundle.Response
               )
           }

           val text = response.bodyAsText()

           // A body carrying an error message (other than an active check-in awaiting confirmation) fails the request
           runCatching {
               // The nullable serializer lets a null body pass the probe and reach the typed
               // decode.
               val errorResponse = jsonNonstrict.decodeFromString(ErrorResponse.serializer().nullable, text)
               val apiError = errorResponse?.error
               if (apiError != null && apiError.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                   val code = ErrorCode.withValue(apiError.messageID)
                   // A non-local return from postTrackingBundle, with the text looked up for
                   // ErrorLocation.CheckOut.
                   return Result.error(
                       Error(apiError.messageID, I18n.get(code, ErrorLocation.CheckOut, apiError.messageID))
                   )
               }
           }

           // Decoded with the explicit serializer; a failure goes to InvalidResponse.
           val result = jsonNonstrict.decodeFromString(
               TrackingBundle.Response.serializer(),
               text
           )

           Result.success(result)
        } catch (exception: SocketTimeoutException) {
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
               // 401 maps to Unauthorized and anything else to RequestFailed. orEmpty turns a null
               // message into an empty string for the cause.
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
           } catch (exception: CancellationException) {
               // Rethrown before the Throwable catch so cancellation is not reported as a failure.
               throw exception
           } catch (exception: Throwable) {
               belteriaLogger.error(exception) { "Request failed" }
               Result.error(Error(ErrorCode.RequestFailed, cause = exception.message?.let { Error(ErrorCode.UnknownError.code, it) }))
           }
    }

    /**
     * Fetches service host info with a GET that carries no bearer token and returns it as a String
     * result. Its error results set message to null explicitly, keeping only the code and, for
     * status failures, a cause.
     */
    public suspend fun getServiceHostInfo(): Result<String> {
        return try {
            // The call's result is first read with body() as an HttpResponse, and that response is
            // then converted again below.
            val response: HttpResponse = httpClient.get {
                url("${configuration.baseUrl}/ServiceHost/Info")
            }.body()
            val resultClass = String::class
            if (resultClass == String::class || resultClass == Boolean::class) {
                // Ktor converts the body to String directly, without the error probe.
                Result.success(response.body<String>())
            } else {
                val text = response.bodyAsText()
                // A readable error response fails the request, unless it only reports an unconfirmed active check-in
                runCatching {
                    val responseError = jsonNonstrict.decodeFromString<ErrorResponse?>(text)?.error
                    if (responseError != null &&
                        responseError.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code
                    ) {
                        return Result.error(
                            error = Error(
                                code = responseError.messageID,
                                message = I18n.get(
                                    ErrorCode.withValue(responseError.messageID),
                                    null,
                                    responseError.messageID
                                )
                            )
                        )
                    }
                }
                Result.success(jsonNonstrict.decodeFromString<String>(text))
            }
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "SocketTimeoutException" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestTimeOut,
                    message = null,
                )
            )
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "ConnectTimeoutException" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestTimeOut,
                    message = null,
                )
            )
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "HttpRequestTimeoutException" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestTimeOut,
                    message = null,
                )
            )
        } catch (e: java.io.IOException) {
            belteriaLogger.error(e) { "IOException" }
            Result.error(
                error = Error(
                    code = ErrorCode.NoInternetConnection,
                    message = null,
                )
            )
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "SerializationException" }
            Result.error(
                error = Error(
                    code = ErrorCode.InvalidResponse,
                    message = null,
                )
            )
        } catch (e: ResponseException) {
            // 401 maps to Unauthorized. The cause keeps the status number and Ktor's message, or
            // empty text.
            Result.error(
                error = Error(
                    code = if (e.response.status == HttpStatusCode.Unauthorized) {
                        ErrorCode.Unauthorized
                    } else {
                        ErrorCode.RequestFailed
                    },
                    message = null,
                    cause = Error(
                        code = e.response.status.value,
                        message = e.message ?: ""
                    ),
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation is honoured.
            throw e
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Throwable" }
            Result.error(
                error = Error(
                    code = ErrorCode.RequestFailed,
                    cause = e.message?.let {
                        Error(
                            code = ErrorCode.UnknownError.code,
                            message = it
                        )
                    }
                )
            )
        }
    }

    /**
     * Posts the attribute-list payload through the generic request builder and returns the decoded
     * response; error results carry no location.
     */
    suspend fun getAttributeList(payload: AttributeList.Payload, accessToken: String): Result<AttributeList.Response> {
        try {

            val response = httpClient.request {
                url("${configuration.baseUrl}/CiBo/CiCo/AttributeList")
                contentType(ContentType.Application.Json)
                bearerAuth(accessToken)
                setBody(payload)
                // method is set to Post explicitly, because a request built this way otherwise
                // sends GET.
                method = HttpMethod.Post
            }

            // This when has no else. String or Boolean response types return Ktor's conversion,
            // and any other type falls through to the text path.
            when (AttributeList.Response::class) {
                String::class,
                Boolean::class -> return Result.success(response.body())
            }
            //Check if response is error
            val bodyAsText = response.bodyAsText()

            // Exceptions from the probe are swallowed here; only the return inside leaves the
            // method.
            runCatching {
                val errorResponse = jsonNonstrict.decodeFromString<ErrorResponse?>(bodyAsText)
                val error = errorResponse?.error

                // An active check-in without confirmation is not reported as an error
                if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val errorCode = ErrorCode.withValue(error.messageID)
                    val localized = I18n.get(errorCode, null, error.messageID)

                    // A non-local return with the raw messageID as the code and the looked-up
                    // text.
                    return Result.error(Error(error.messageID, localized))
                }
            }

            // This decode is outside runCatching, so a failure becomes InvalidResponse.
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
            val statusCode = e.response.status.value
            val underlying = Error(statusCode, e.message ?: "")
            // For example, a 401 gives Unauthorized with an underlying Error(401, message), and a
            // 500 gives RequestFailed.
            val errorCode: ErrorCode = when (e.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            return Result.error(Error(errorCode, null, underlying))
        } catch (e: CancellationException) {
            // Must precede the Throwable catch so cancellation propagates.
            throw e
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "Request failed" }
            // Null when the throwable has no message, leaving the error without a cause.
            val underlying = e.message?.let { Error(ErrorCode.UnknownError.code, it) }
            return Result.error(Error(ErrorCode.RequestFailed, cause = underlying))
        }
    }
}
