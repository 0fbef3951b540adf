package com.galmenix

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket

/**
 * Builds the payload sent to JavaScript for a check-out. The destination may be null, in which
 * case the "destination" key is present with a null value.
 */
fun convertCheckOutDataToWritableMap(checkOutData: CheckOutData): WritableMap {
  val origin = convertStopToWritableMap(checkOutData.origin)
  val destination = checkOutData.destination?.let { convertStopToWritableMap(it) }

  val dataMap = WritableNativeMap().apply {
    putBoolean("isForcedCheckOut", checkOutData.isForcedCheckOut)
    putString("tripId", checkOutData.tripId)
    // JavaScript numbers are doubles, so integer fields cross the bridge as Double. Values beyond
    // 2^53 would lose precision.
    putDouble("ticketOrderId", checkOutData.ticketOrderId.toDouble())
    putMap("origin", origin)
    putMap("destination", destination)
    putString("checkInTime", checkOutData.checkInTime)
    putString("checkOutTime", checkOutData.checkOutTime)
    putDouble("price", checkOutData.price.toDouble())
    putDouble("priceCap", checkOutData.priceCap.toDouble())
    putDouble("refund", checkOutData.refund.toDouble())
  }

  return dataMap
}

fun convertStopToWritableMap(stop: Stop): WritableMap = WritableNativeMap().apply {
  putString("name", stop.name)
  putString("globalId", stop.globalId)
  // Optional coordinates and distance are left out entirely when null, so JavaScript sees a
  // missing key rather than null.
  stop.lat?.let { putDouble("lat", it.toDouble()) }
  stop.lon?.let { putDouble("lon", it.toDouble()) }
  stop.distance?.let { putDouble("distance", it.toDouble()) }
}

fun convertMyTicketToWritableMap(ticket: MyTicket): WritableMap = WritableNativeMap().apply {
  putDouble("id", ticket.id.toDouble())
  putString("origin", ticket.origin)
  putString("departure", ticket.departure)
  putString("destination", ticket.destination)
  putString("arrival", ticket.arrival)
  putDouble("price", ticket.price.toDouble())
  putDouble("refund", ticket.refund.toDouble())
  putString("tripId", ticket.tripId)
  putDouble("orderStatus", ticket.orderStatus.toDouble())

  // Passengers
  putDouble("numAdults", ticket.numAdults.toDouble())
  putDouble("numChildren", ticket.numChildren.toDouble())
  putDouble("numBikes", ticket.numBikes.toDouble())

}

fun convertTicketToWritableMap(ticket: Ticket): WritableMap {
  // Null when there is no pending check-out or it has no stop.
  val stop = ticket.pendingCheckOut?.stop?.let { convertStopToWritableMap(it) }

  // The "pendingCheckOut" map is always sent, even with no pending check-out. JavaScript must test
  // "stop" for null rather than test the map itself.
  val pendingCheckOutMap = WritableNativeMap().apply {
    putMap("stop", stop)
  }

  return Arguments.createMap().apply {
    putString("qrCode", ticket.qrCode)
    putString("tripId", ticket.tripId)
    putString("validFrom", ticket.validFrom)
    putString("validTo", ticket.validTo)
    putString("dob", ticket.dob)
    putString("holder", ticket.holder)
    putString("gender", ticket.gender)
    putString("tariffScopeArea", ticket.tariffScopeArea)
    putArray("tariffScope", convertListOfStringsToReadableArray(ticket.tariffScope))
    putMap("pendingCheckOut", pendingCheckOutMap)
  }
}

fun convertNotificationActionToWritableMap(action: Notification.Action): WritableMap =
  WritableNativeMap().apply {
    putString("title", action.title)
    putInt("code", action.code)
  }

fun convertNotificationToWritableMap(notification: Notification): WritableMap {
  val stop = notification.stop?.let { convertStopToWritableMap(it) }
  // A null actions list is sent as null. An empty list is sent as an empty array.
  val actions = notification.actions?.let {
    convertListOfMapsToReadableArray(it, ::convertNotificationActionToWritableMap)
  }

  return WritableNativeMap().apply {
    putInt("code", notification.code)
    putString("text", notification.text)
    putBoolean("isForcedCheckOut", notification.isForcedCheckOut)
    putMap("stop", stop)
    putInt("maxDuration", notification.maxDuration)
    putInt("currentDuration", notification.currentDuration)
    putArray("actions", actions)
  }
}


fun convertStopsToReadableArray(stops: List<Stop>): ReadableArray {
  return convertListOfMapsToReadableArray(stops, ::convertStopToWritableMap)
}

fun convertListOfStringsToReadableArray(list: List<String>): ReadableArray {
  val array = WritableNativeArray()

  // Keeps list order; an empty list gives an empty array.
  list.forEach { array.pushString(it) }

  return array
}


/**
 * Converts each element with conversionFun, in order. A null or empty list yields an empty array,
 * never null.
 */
fun <T> convertListOfMapsToReadableArray(
  list: List<T>?,
  conversionFun: (T) -> WritableMap

): ReadableArray {
  val array = WritableNativeArray()

  if (!list.isNullOrEmpty()) {
    list.forEach { array.pushMap(conversionFun(it)) }
  }

  return array
}
