/*
 * Checks the in-memory settings, presence/DND and tracking repositories by attaching RxJava test
 * observers before any save, so each observer records what the repository emits on subscription
 * and after every later save. The trampoline scheduler runs scheduled work on the calling thread,
 * so saves have reached the observers by the time the assertions run. The coroutine variants are
 * read with first() after the saves to check that they expose the latest stored state.
 */
package com.vallelix.storage.repository

import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.api.response.EndUserMetaDataResponse.TrackingInfo.TrackingEntry
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.module.data.model.domain.NotificationModel
import com.vallelix.service.Status
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class InMemoryRepositoriesTest {
    /**
     * Trampoline runs work on the calling thread, so each emission lands in the test observers
     * before the next statement runs.
     */
    private val scheduler = Schedulers.trampoline()

    @Test
    fun settingsEmitDefaultsThenSavedValues() {
        val settings = SettingsRepository(scheduler)
        val items = listOf(NotificationItem.NEW_UPDATE_ON_TIMELINE)
        // All three observers subscribe before any save, so the first value each records is the
        // repository's initial state.
        val privacy = settings.observePrivacyLevel().test()
        val push = settings.observePushNotifications(items).test()
        val email = settings.observeEmailNotifications(items).test()

        settings.savePrivacyLevel(DeviceResponse.PrivacyLevel.LOW)
        settings.savePushNotifications(listOf(NotificationModel(NotificationItem.NEW_UPDATE_ON_TIMELINE, true)))

        // Each of the two saves re-emits on every observer, not only the one it changes. Privacy
        // reads HIGH on subscription, then LOW twice. Push reads false, then false again after the
        // privacy save, then true.
        privacy.assertValues(DeviceResponse.PrivacyLevel.HIGH, DeviceResponse.PrivacyLevel.LOW, DeviceResponse.PrivacyLevel.LOW)
        assertEquals(listOf(false, false, true), push.values().map { it.single().enabled })
        // Email is never saved, yet it still emits once per save, all false.
        assertEquals(listOf(false, false, false), email.values().map { it.single().enabled })
    }

    @Test
    fun presenceAndDndEmitDefaultsThenChangesOnly() = runBlocking {
        val presence = PresenceDndRepository(scheduler)
        val status = presence.observePresenceByUserEid("u1").test()
        val dnd = presence.observeDndByUserEid("u1").test()
        // first() gives the current pair. Before any save, a user is Offline(null) and not in DND.
        assertEquals(Status.Offline(null) to false, presence.observePresenceDndByUserEid("u1").first())

        presence.saveUserPresence("u1", Status.Online)
        // A save for another user must not reach u1's observers.
        presence.saveUserPresence("u2", Status.Online)
        presence.saveUserDnd("u1", true)

        // u1's status stream gets nothing from the u2 save or the DND save, so only real changes
        // to that stream appear.
        status.assertValues(Status.Offline(null), Status.Online)
        dnd.assertValues(false, true)
        assertEquals(Status.Online to true, presence.observePresenceDndByUserEid("u1").first())
    }

    @Test
    fun trackingEmitsNothingUntilSavedAndSkipsNull() = runBlocking {
        val tracking = TrackingRepository(scheduler)
        val entries = tracking.observeTrackingEntry().test()
        // Unlike the other repositories, tracking has no initial value, so a fresh subscriber sees
        // nothing.
        entries.assertNoValues()

        tracking.saveTrackingEntry(TrackingEntry("d1", true))
        // A null save is dropped and never emitted.
        tracking.saveTrackingEntry(null)

        entries.assertValues(TrackingEntry("d1", true))
        tracking.saveTrackingEntry(TrackingEntry("d2", false))
        // The coroutine flow yields the latest saved entry, so d2 has replaced d1.
        assertEquals(TrackingEntry("d2", false), tracking.observeTrackingEntryCo().first())
    }
}
