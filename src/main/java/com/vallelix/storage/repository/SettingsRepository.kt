/*
 * Holds the privacy level and per-item push and email notification flags in memory, and
 * republishes them through one shared BehaviorSubject trigger. Each save method writes its storage
 * and then pushes Unit into the trigger, so every observer of any setting re-reads its own value
 * on the IO scheduler, even when an unrelated setting changed. Since the trigger starts with a
 * value, a new subscriber gets the current state at once; no observer filters duplicates.
 */
package com.vallelix.storage.repository

import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.module.data.model.domain.NotificationModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

class SettingsRepository(@IoScheduler private val ioScheduler: Scheduler) {

    /**
     * Volatile so a level written on the caller's thread is seen when the map runs on the IO
     * scheduler thread.
     */
    @Volatile
    private var privacyLevelStorage: DeviceResponse.PrivacyLevel = DeviceResponse.PrivacyLevel.HIGH
    private val pushNotificationSettingsMap = ConcurrentHashMap<NotificationItem, Boolean>()
    private val emailNotificationSettingsMap = ConcurrentHashMap<NotificationItem, Boolean>()
    private val updateTrigger = BehaviorSubject.createDefault(Unit)

    fun observePrivacyLevel(): Observable<DeviceResponse.PrivacyLevel> {
        return updateTrigger
            .observeOn(ioScheduler)
            .map { privacyLevelStorage }
    }

    fun savePrivacyLevel(level: DeviceResponse.PrivacyLevel) {
        privacyLevelStorage = level
        updateTrigger.onNext(Unit)
    }

    fun observePushNotifications(
        itemsToObserve: List<NotificationItem>
    ): Observable<List<NotificationModel>> {
        return updateTrigger
            .observeOn(ioScheduler)
            .map {
                // Items never saved report enabled = false, and output keeps the order of
                // itemsToObserve: with [A, B] and only B saved as true, the result is [A:false,
                // B:true].
                itemsToObserve.map { item ->
                    NotificationModel(
                        notificationItem = item,
                        enabled = pushNotificationSettingsMap[item] ?: false
                    )
                }
            }
    }

    fun savePushNotifications(notifications: List<NotificationModel>) {
        // A later entry for the same item in the list overwrites an earlier one.
        notifications.forEach { pushNotificationSettingsMap[it.notificationItem] = it.enabled }
        updateTrigger.onNext(Unit)
    }

    fun observeEmailNotifications(
        itemsToObserve: List<NotificationItem>
    ): Observable<List<NotificationModel>> {
        return updateTrigger
            .observeOn(ioScheduler)
            .map {
                itemsToObserve.map { item ->
                    NotificationModel(
                        notificationItem = item,
                        enabled = emailNotificationSettingsMap[item] ?: false
                    )
                }
            }
    }

    fun saveEmailNotifications(notifications: List<NotificationModel>) {
        notifications.forEach { emailNotificationSettingsMap[it.notificationItem] = it.enabled }
        updateTrigger.onNext(Unit)
    }
}
