/*
 * Keeps device models in memory as an immutable map inside a BehaviorSubject. Each save publishes
 * a new map in which that deviceId is added or replaced, and observers of that id receive the
 * change.
 */
package com.vallelix.storage.repository.device

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.DeviceModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** The devices of this app as domain models; saveDevice writes at once. */
class DeviceRepositoryRx {
    private val devices = BehaviorSubject.createDefault(mapOf<String, DeviceModel>())

    @Synchronized
    fun saveDevice(device: DeviceModel) = devices.onNext(devices.value!! + (device.deviceId to device))

    fun observeDevice(deviceId: String): Observable<Optional<DeviceModel>> =
        devices.map { it[deviceId].toOptional() }.distinctUntilChanged()
}
