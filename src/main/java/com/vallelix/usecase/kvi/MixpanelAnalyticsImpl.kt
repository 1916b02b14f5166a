/*
 * Sends analytics through the Mixpanel SDK and keeps its opt-in state in line with a TrackingModel
 * and a flag kept in shared storage. init must run first, because it saves the MixPanel model that
 * clearAll, logEvent and sendEvents read, and they return early while that model is null. logEvent
 * and sendEvents also return early while tracking is disabled. init, clearAll, logEvent and
 * sendEvents lock the shared SDK instance around their main SDK calls. The stored flag records the
 * last opt-in or opt-out made here, so ensureOptedOut can opt out a user who was opted in earlier.
 */
package com.vallelix.usecase.kvi

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.vallelix.Environment
import com.vallelix.extensions.toJSONObject
import com.vallelix.util.SharedStorageUtils
import org.json.JSONObject

class MixpanelAnalyticsImpl(
    private val environment: Environment,
    private val mixpanelContext: MixpanelContext,
    private val context: Context,
    private val sharedStorageUtils: SharedStorageUtils
) : Analytics {

    /**
     * Null until init receives a MixPanel model; any other TrackingModel returns before this is
     * assigned and leaves the previous value in place.
     */
    private var trackingModel: TrackingModel.MixPanel? = null

    override fun init(trackingModel: TrackingModel) {
        if (trackingModel !is TrackingModel.MixPanel) return

        this.trackingModel = trackingModel

        if (trackingModel.isTrackingEnabled) {
            val mixpanelInstance = getMixpanelInstance()
            synchronized(mixpanelInstance) {
                if (trackingModel.shouldTrack) {
                    val trackingId = trackingModel.trackingId

                    // Opt in again when the user is opted out or the SDK's distinct id differs
                    // from trackingId, for example after another user's id was identified; if both
                    // match, nothing is called.
                    if (mixpanelInstance.hasOptedOutTracking() || mixpanelInstance.distinctId != trackingId) {
                        optInTracking(mixpanelInstance, trackingId, trackingModel)
                    }
                } else if (!mixpanelInstance.hasOptedOutTracking()) {
                    optOutOfTracking(mixpanelInstance)
                }
            }
        } else {
            ensureOptedOut()
        }
    }

    override fun clearAll() {
        // Returns early when init has not stored a model.
        val trackingEnabled = trackingModel?.isTrackingEnabled ?: return

        // Reset also runs when tracking is now disabled but the stored flag shows an earlier
        // opt-in, so that user's id is dropped before the opt-out below.
        if (trackingEnabled || sharedStorageUtils.isMixpanelTrackingEnabled()) {
            val mixpanelInstance = getMixpanelInstance()
            synchronized(mixpanelInstance) {
                // drops the current distinct ID on clear
                mixpanelInstance.reset()
            }
        }

        if (!trackingEnabled) {
            ensureOptedOut()
        }
    }

    override fun logEvent(event: Event, localTracking: Boolean) {
        val trackingModel = trackingModel ?: return

        if (!trackingModel.isTrackingEnabled) return

        val mixpanelInstance = getMixpanelInstance()
        synchronized(mixpanelInstance) {
            // Events are dropped while the SDK is opted out; Event.Test is sent under the name
            // "test" with no properties.
            if (!mixpanelInstance.hasOptedOutTracking()) {
                when (event) {
                    is Event.Test -> mixpanelInstance.track("test")
                    is Event.SimpleEvent -> mixpanelInstance.track(event.name, event.params?.toJSONObject())
                }
            }
        }
    }

    override fun sendEvents() {
        val trackingModel = trackingModel ?: return

        if (!trackingModel.isTrackingEnabled) return

        val mixpanelInstance = getMixpanelInstance()
        synchronized(mixpanelInstance) {
            if (!mixpanelInstance.hasOptedOutTracking()) {
                mixpanelInstance.flush()
            }
        }
    }

    /**
     * getInstance with the same context and token returns a shared instance, so locking on it
     * serializes the work of the methods above.
     */
    private fun getMixpanelInstance(): MixpanelAPI =
        MixpanelAPI.getInstance(context, mixpanelContext.getToken(), true)

    private fun optOutOfTracking(mixpanelInstance: MixpanelAPI) {
        mixpanelInstance.optOutTracking()
        sharedStorageUtils.storeMixpanelTrackingEnabled(false)
    }

    private fun optInTracking(mixpanelInstance: MixpanelAPI, trackingId: String, trackingModel: TrackingModel.MixPanel) {
        mixpanelInstance.optInTracking(trackingId)
        mixpanelInstance.people.identify(trackingId)

        mixpanelInstance.registerSuperProperties(getSuperProperties(trackingModel.properties))
        sharedStorageUtils.storeMixpanelTrackingEnabled(true)
    }

    private fun ensureOptedOut() {
        // If the user had been opted-in before, we need to opt them out.
        if (sharedStorageUtils.isMixpanelTrackingEnabled()) {
            val mixpanelInstance = getMixpanelInstance()

            if (!mixpanelInstance.hasOptedOutTracking()) {
                optOutOfTracking(mixpanelInstance)
            }
        }
    }

    /**
     * Builds the super properties from the given properties plus app and environment details.
     */
    private fun getSuperProperties(currentProperties: Map<String, String>?): JSONObject {
        val superProperties = JSONObject()

        // Caller properties go in first, so the fixed keys below overwrite any caller entry that
        // uses the same property name.
        currentProperties?.forEach { (key, value) -> superProperties.put(key, value) }

        superProperties.put(SuperProperties.WHITE_LABEL_APP_NAME.property, "sampleapp")
        superProperties.put(SuperProperties.APP_VERSION.property, "8.10.10 (350)")
        superProperties.put(SuperProperties.PLATFORM.property, "Android")
        superProperties.put(SuperProperties.API_VERSION.property, "1.11.11")
        superProperties.put(SuperProperties.ENVIRONMENT.property, environment.name)

        return superProperties
    }
}
