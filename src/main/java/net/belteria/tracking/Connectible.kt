/*
 * Describes a BLE device with its writable services and sends a service request by writing the
 * service's data to its characteristic through a BLEServiceConnector. A request by code first
 * resolves the Service. The connector is then kept in a file-level list until its completion
 * callback removes it. The caller receives the result's ordinal, or -1 when the service or the
 * context is missing.
 */
package net.belteria.tracking

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.util.BLEServiceConnector
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context

private val logger = Logging.logger("Connectible")

/**
 * Holds the connectors of running requests, so they live until their callback has run.
 */
private val connectors = mutableListOf<BLEServiceConnector>()

@Serializable
class Connectible(
    private val uuid: String,
    private val serviceUUID: String,
    @Transient
    private var context: Context? = null,
    val services: List<Service>
) {

    fun requestService(code: Int, callback: ((Int) -> Unit)?) {
        val service = services.find { it.code == code }
        if (service == null) {
            logger.error { "Could not find service with code $code" }
            callback?.invoke(-1)
            return
        }
        requestService(service, callback)
    }

    fun requestService(service: Service, callback: ((Int) -> Unit)?) {
        val ctx = context
        if (ctx == null) {
            logger.error { "Can not request service without a context. $service" }
            callback?.invoke(-1)
            return
        }
        // The callback removes the connector it is handed before reporting, so the list holds only
        // requests that are still waiting.
        val connector = BLEServiceConnector(ctx) { result, doneConnector ->
            connectors.remove(doneConnector)
            logger.debug("CheckConnectible") {"connectors after remove: ${connectors}"}
            callback?.invoke(result.ordinal)
        }
        connectors.add(connector)
        logger.debug("CheckConnectible") {"connectors:  ${connectors}"}
        connector.writeValue(uuid, serviceUUID, service.characteristic, service.data)
    }

    @Serializable
    class Service(
        val code: Int = -1,
        val name: String,
        internal val characteristic: String,
        internal val data: ByteArray
    ) {

        companion object {
            const val StopRequestCode = 1
            const val ServiceRequest = 2
            const val DoorSignalRequest = 4
        }

        /**
         * Equality and hash use only name and characteristic, so two services that differ only in
         * code or data compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Service

            if (name != other.name) return false
            if (characteristic != other.characteristic) return false

            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + characteristic.hashCode()
            return result
        }
    }

}
