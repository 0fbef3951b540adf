package net.belteria.cibo

/**
 * The result of a finished trip as made by [net.belteria.cibo.util.CheckOutDataGenerator].
 */
data class CheckOutData(
    val isForcedCheckOut: Boolean,
    val tripId: String,
    val ticketOrderId: Long,
    val origin: Stop,
    val destination: Stop?,
    val checkInTime: String?,
    val checkOutTime: String?,
    val price: Double,
    val priceCap: Double,
    val refund: Double,
    val discounts: List<String>
)
