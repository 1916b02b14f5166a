/*
 * Loads the user's push notification settings and saves them together with the current device. The
 * device is read through a callback API wrapped in a Single. The user settings are then fetched
 * and reduced to a list of notification toggles, and in doOnSuccess the device and the list are
 * handed to their repositories. The Completable fails on any error from the device lookup, from
 * the settings load or from a missing device.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.api.response.NotificationTypeResponse
import com.vallelix.module.data.model.api.response.UserSettingsResponse
import com.vallelix.module.data.model.domain.DeviceModel
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.module.data.model.domain.NotificationModel
import com.vallelix.storage.repository.SettingsRepository
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryRx
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class LoadPushNotificationSettingsUseCase(
    private val deviceRepository: DeviceRepository,
    private val deviceRepositoryRx: DeviceRepositoryRx,
    private val settingsRepository: SettingsRepository,
    private val loadUserSettingsUseCase: LoadUserSettingsUseCase
) {
    fun execute(networkEid: String, deviceId: String): Completable {
        // tryOnError delivers the error only while the Single is not yet disposed, so a late
        // failure callback does not reach the global error handler.
        return Single.create<Optional<DeviceResponse>> { emitter ->
            deviceRepository.getDevice(deviceId, { device -> emitter.tryOnSuccess(device.toOptional()) }, { throwable -> emitter.tryOnError(throwable) })
        }.flatMapCompletable { device ->
            loadUserSettingsUseCase.execute(networkEid)
                .map { response ->
                    val mobileNotification =
                        response.notifications?.get(NotificationTypeResponse.NEW_TIMELINE_UPDATE)
                            ?.contains(UserSettingsResponse.NotificationTarget.MOBILE) ?: false

                    // The toggle is true only when the NEW_TIMELINE_UPDATE targets include MOBILE.
                    // A missing notifications map or a missing entry gives false.
                    mutableListOf<NotificationModel>().also {
                        it.add(NotificationModel(NotificationItem.NEW_UPDATE_ON_TIMELINE, mobileNotification))
                    }
                }
                .doOnSuccess { notificationModels ->
                    when (device) {
                        is Some -> deviceRepositoryRx.saveDevice(DeviceModel.fromLegacy(device.value))
                        // error throws IllegalStateException inside doOnSuccess, which fails the
                        // Completable before the settings are saved.
                        None -> error("Device must not be null")
                    }
                    settingsRepository.savePushNotifications(notificationModels)
                }
                .ignoreElement()
        }
    }
}
