/*
 * Stand-in for the ticketing backend (the check-in/be-out server the app's HttpClient talks to),
 * which can't be had here: a small HTTP server on 127.0.0.1 serving the twelve endpoints of
 * net.belteria.cibo.http.HttpClient with the app's own models, its state in memory per user.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.cibo.CiBoTicketDetails as CiBoTicketDetailsData
import net.belteria.cibo.ErrorCode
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
import net.belteria.cibo.http.models.Ticket
import net.belteria.cibo.http.models.TicketDetails
import net.belteria.cibo.http.models.TrackingBundle
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.parseIso8601
import net.belteria.tracking.Bundle
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * The fare: a base fare plus a rate per kilometre between the check-in and the check-out
 * coordinates, at most [CAP] a trip; a day's trips together cost at most [CAP] too, the part of a
 * price above it is refunded.
 */
object Fare {
    const val BASE = 1.50
    const val RATE_PER_KM = 0.25
    const val CAP = 12.00

    fun price(metres: Double): Double = cents(min(BASE + RATE_PER_KM * metres / 1000.0, CAP))

    fun refund(price: Double, earlierThatDay: Double): Double = cents(max(0.0, earlierThatDay + price - CAP))

    fun bestPrice(dayTotal: Double): Double = cents(min(dayTotal, CAP))

    private fun cents(value: Double) = (value * 100).roundToLong() / 100.0
}

object Backend {

    private class Trip(
        val tripId: String,
        val checkIn: CheckIn.Payload,
        val ticket: CheckIn.Response,
        val start: Instant,
        var confirmed: Boolean = false,
    )

    private class User {
        var trip: Trip? = null
        val filed = mutableListOf<Ticket>()
    }

    /** A request that can't be served: a 2xx body carrying [code], or another HTTP status. */
    private class Failure(val code: ErrorCode? = null, val status: Int = 200) : Exception()

    private const val API = "/CiBo/CiCo"
    private const val TICKET_VALIDITY_SECONDS = 7 * 60 * 60L

    // The passenger attributes offered, by usage.
    private val attributes = listOf(
        AttributeList.Attribute(1, "adults", "Adults", 0),
        AttributeList.Attribute(2, "children", "Children", 0),
        AttributeList.Attribute(3, "bikes", "Bikes", 0),
        AttributeList.Attribute(4, "firstClass", "First class", 1),
    )

    private var server: HttpServer? = null
    private val users = mutableMapOf<String, User>()
    private val bundles = mutableMapOf<String, Int>()
    private var nextOrderId = 1L

    /** Starts the server on [port] (0: one the OS picks) and answers its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        users.clear()
        bundles.clear()
    }

    /** The tracking bundles received for [tripId]. */
    @Synchronized
    fun bundleCount(tripId: String): Int = bundles[tripId] ?: 0

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, text) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path, exchange, body)
        } catch (failure: Failure) {
            val code = failure.code
            if (code == null) failure.status to ""
            else failure.status to encode(ErrorResponse.serializer(), errorResponse(code))
        } catch (e: RuntimeException) {
            // bodies that do not decode as the endpoint's payload, or bad dates and ids
            400 to ""
        }
        val bytes = text.encodeToByteArray()
        val type = if (exchange.requestURI.path == "/ServiceHost/Info") "text/plain" else "application/json"
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun route(method: String, path: String, exchange: HttpExchange, body: String): String {
        if (method == "GET" && path == "/ServiceHost/Info") {
            return "Ticketing backend stand-in, server time ${Instant.now()}"
        }
        val user = users.getOrPut(userOf(exchange)) { User() }
        return when ("$method $path") {
            "POST $API/CheckIn" -> checkIn(user, decode(CheckIn.Payload.serializer(), body))
            "POST $API/CheckInConfirmed" -> confirm(user, decode(CheckInConfirmed.Payload.serializer(), body))
            "POST $API/CheckOut" -> checkOut(user, decode(CheckOut.Payload.serializer(), body))
            "GET $API/Entitlement" ->
                encode(Entitlement.Response.serializer(), Entitlement.Response(user.trip?.confirmed == true))
            "POST $API/MyTickets" -> myTickets(user, decode(MyTickets.Payload.serializer(), body))
            "POST $API/OrderWindow" -> orderWindows(decode(OrderWindow.Payload.serializer(), body))
            "POST $API/BestPrice" -> bestPrice(user, decode(BestPrice.Payload.serializer(), body))
            "POST $API/TicketDetails" -> {
                val id = decode(TicketDetails.Payload.serializer(), body).ticketId
                encode(TicketDetails.Response.serializer(), TicketDetails.Response(user.filed.find { it.id == id }))
            }
            "POST $API/CiBoTicketDetails" -> ciBoTicketDetails(user, decode(CiBoTicketDetails.Payload.serializer(), body))
            "POST $API/AttributeList" -> {
                val usage = decode(AttributeList.Payload.serializer(), body).usage
                encode(AttributeList.Response.serializer(), AttributeList.Response(attributes.filter { it.usage == usage }))
            }
            "POST /Tracking/App/TrackingBundle" -> {
                val tripId = decode(Bundle.serializer(), body).tripId ?: throw Failure(status = 400)
                bundles[tripId] = (bundles[tripId] ?: 0) + 1
                encode(TrackingBundle.Response.serializer(), TrackingBundle.Response(0))
            }
            else -> throw Failure(status = 404)
        }
    }

    // The JWT's subject; any bearer token is accepted, one that is no JWT stands for itself.
    private fun userOf(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        if (token.isNullOrEmpty()) throw Failure(status = 401)
        return runCatching {
            val claims = Base64.getUrlDecoder().decode(token.split(".")[1]).decodeToString()
            jsonNonstrict.parseToJsonElement(claims).jsonObject.getValue("sub").jsonPrimitive.content
        }.getOrDefault(token)
    }

    private fun checkIn(user: User, payload: CheckIn.Payload): String {
        if (payload.coord.isEmpty()) throw Failure(status = 400)
        user.trip?.let { trip ->
            if (trip.confirmed) throw Failure(ErrorCode.ActiveCheckIn)
            // The open trip's ticket, so that the app can still confirm it
            val ticket = jsonNonstrict.encodeToJsonElement(CheckIn.Response.serializer(), trip.ticket).jsonObject
            val error = jsonNonstrict.encodeToJsonElement(ErrorResponse.serializer(), errorResponse(ErrorCode.ActiveCheckInWithoutConfirmation)).jsonObject
            return JsonObject(ticket + error).toString()
        }
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val tripId = UUID.randomUUID().toString()
        val ticket = CheckIn.Response(
            tripId = tripId,
            qrCode = "TRIP:$tripId;STOP:${payload.stopId};ADULTS:${payload.adults};CHILDREN:${payload.children}",
            validFrom = now.toString(),
            validTo = now.plusSeconds(TICKET_VALIDITY_SECONDS).toString(),
        )
        user.trip = Trip(tripId, payload, ticket, now)
        return encode(CheckIn.Response.serializer(), ticket)
    }

    private fun confirm(user: User, payload: CheckInConfirmed.Payload): String {
        val trip = user.trip?.takeIf { it.tripId == payload.tripId } ?: throw Failure(ErrorCode.NoActiveCheckIn)
        if (payload.cancellation) user.trip = null else trip.confirmed = true
        return encode(CheckInConfirmed.Response.serializer(), CheckInConfirmed.Response())
    }

    private fun checkOut(user: User, payload: CheckOut.Payload): String {
        val trip = user.trip?.takeIf { it.tripId == payload.tripId && it.confirmed }
            ?: throw Failure(ErrorCode.NoActiveCheckIn)
        val from = trip.checkIn.coord.first()
        val to = payload.coord.firstOrNull() ?: throw Failure(status = 400)
        val end = Instant.ofEpochMilli((payload.commitdate.secondsSince1970 * 1000).toLong())

        val price = Fare.price(from.distance(to))
        val earlierThatDay = user.filed.filter { day(it.departure) == day(trip.start.toString()) }.sumOf { it.price - it.refund }
        val refund = Fare.refund(price, earlierThatDay)
        val orderId = nextOrderId++
        val filed = Ticket(
            id = orderId,
            tripId = trip.tripId,
            origin = trip.checkIn.stopName,
            departure = trip.start.toString(),
            destination = payload.stopName,
            arrival = end.toString(),
            price = price,
            refund = refund,
            orderStatus = 1,
            numAdults = trip.checkIn.adults,
            numChildren = trip.checkIn.children,
            numBikes = trip.checkIn.bikes,
        )
        user.filed += filed
        user.trip = null

        val response = CheckOut.Response(
            ticketOrderId = orderId,
            trip = CheckOut.Response.Trip(
                legs = listOf(
                    CheckOut.Response.Leg(
                        origin = trip.checkIn.stopName,
                        originId = trip.checkIn.stopId,
                        destination = payload.stopName,
                        destinationId = payload.stopId,
                        departure = filed.departure,
                        arrival = filed.arrival,
                    )
                ),
                price = price,
                priceCap = Fare.CAP,
                refund = refund,
            ),
            detailedPricing = CheckOut.Response.DetailedPricing(price = price - refund, discounts = emptyList()),
        )
        return encode(CheckOut.Response.serializer(), response)
    }

    private fun myTickets(user: User, payload: MyTickets.Payload): String {
        val tickets = if (payload.orderWindowId != null) {
            val month = monthOf(payload.orderWindowId)
            user.filed.filter { it.departure?.let { d -> YearMonth.from(Instant.parse(d).atZone(ZoneOffset.UTC)) } == month }
        } else {
            val from = instant(payload.from, false)
            val to = instant(payload.to, true)
            user.filed.filter { ticket ->
                val departure = Instant.parse(ticket.departure)
                (from == null || !departure.isBefore(from)) && (to == null || departure.isBefore(to))
            }
        }
        val page = tickets.sortedByDescending { it.departure }
            .drop(payload.index ?: 0)
            .let { if ((payload.maxNumber ?: 0) > 0) it.take(payload.maxNumber!!) else it }
        return encode(MyTickets.Response.serializer(), MyTickets.Response(page))
    }

    // The calendar months (UTC) that overlap the last [OrderWindow.Payload.days] days (30 if none)
    private fun orderWindows(payload: OrderWindow.Payload): String {
        val today = LocalDate.now(ZoneOffset.UTC)
        val first = YearMonth.from(today.minusDays((payload.days ?: 30).toLong()))
        val windows = generateSequence(first) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(YearMonth.from(today)) }
            .map {
                OrderWindow.OrderWindow(
                    id = it.year * 100L + it.monthValue,
                    start = it.atDay(1).toString(),
                    days = it.lengthOfMonth(),
                    active = it == YearMonth.from(today),
                )
            }
            .toList()
        if (windows.isEmpty()) throw Failure(ErrorCode.NoOrderWindowAvailable)
        return encode(OrderWindow.Response.serializer(), OrderWindow.Response(windows))
    }

    private fun bestPrice(user: User, payload: BestPrice.Payload): String {
        val from = instant(payload.from, false) ?: throw Failure(status = 400)
        val to = instant(payload.to, true) ?: throw Failure(status = 400)
        val days = user.filed
            .filter { Instant.parse(it.departure).let { d -> !d.isBefore(from) && d.isBefore(to) } }
            .groupBy { day(it.departure) }
            .map { (date, trips) ->
                val total = trips.sumOf { it.price }
                BestPrice.Day(date = date, trips = trips.size, price = total, bestPrice = Fare.bestPrice(total))
            }
            .sortedBy { it.date }
        return encode(BestPrice.Response.serializer(), BestPrice.Response(days))
    }

    private fun ciBoTicketDetails(user: User, payload: CiBoTicketDetails.Payload): String {
        val ticket = user.filed.find { it.id == payload.id } ?: throw Failure(status = 404)
        val details = CiBoTicketDetailsData(
            id = ticket.id,
            tripId = ticket.tripId,
            origin = ticket.origin,
            departure = ticket.departure,
            destination = ticket.destination,
            arrival = ticket.arrival,
            price = ticket.price,
            priceCap = Fare.CAP,
            refund = ticket.refund,
        )
        return encode(CiBoTicketDetails.Response.serializer(), CiBoTicketDetails.Response(details))
    }

    private fun errorResponse(code: ErrorCode) = ErrorResponse(ErrorResponse.Message(code.code, code.name))

    // An ISO 8601 time, or a date: its start, or with [endOfDay] the start of the next day
    private fun instant(text: String?, endOfDay: Boolean): Instant? {
        if (text.isNullOrBlank()) return null
        if (text.length > 10) {
            val time = parseIso8601(text) ?: throw Failure(status = 400)
            return Instant.ofEpochMilli((time.secondsSince1970 * 1000).toLong())
        }
        val date = LocalDate.parse(text)
        return (if (endOfDay) date.plusDays(1) else date).atStartOfDay().toInstant(ZoneOffset.UTC)
    }

    private fun day(iso: String?): String = iso?.take(10) ?: ""

    private fun monthOf(orderWindowId: Long): YearMonth =
        YearMonth.of((orderWindowId / 100).toInt(), (orderWindowId % 100).toInt())

    private fun <T> decode(serializer: KSerializer<T>, body: String): T = jsonNonstrict.decodeFromString(serializer, body)

    private fun <T> encode(serializer: KSerializer<T>, value: T): String = jsonNonstrict.encodeToString(serializer, value)
}
