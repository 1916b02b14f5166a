package com.vallelix.storage.repository.device

import com.vallelix.module.data.model.api.response.DeviceResponse
import java.util.concurrent.ConcurrentHashMap

/** The devices registered for push, as the server described them, keyed by device id. */
class DeviceRepository {
    /**
     * A concurrent map, so addDevice and getDevice may run on different threads. A later device
     * with the same id replaces the earlier one.
     */
    private val devices = ConcurrentHashMap<String, DeviceResponse>()

    fun addDevice(device: DeviceResponse) {
        devices[device.deviceId] = device
    }

    /** Reports the device, or null when none is stored under deviceId. */
    fun getDevice(deviceId: String, onSuccess: (DeviceResponse?) -> Unit, onError: (Throwable) -> Unit) {
        // Both callbacks run on the calling thread before getDevice returns. onError is reached
        // only if the lookup throws.
        runCatching { devices[deviceId] }.fold(onSuccess, onError)
    }
}
