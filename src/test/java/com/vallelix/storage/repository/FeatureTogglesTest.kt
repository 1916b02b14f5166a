/*
 * Tests LocalFeatureToggleRepository, whose stored toggles apply only in development environments
 * and raise the reported API version. It also tests how FeatureToggleModel combines network and
 * local flags. Each repository instance is built from Properties naming an environment type, on
 * the same application context, so toggles stored by one instance are read by the next.
 */
package com.vallelix.storage.repository

import com.google.gson.Gson
import com.vallelix.Environment
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeatureTogglesTest {
    private fun repository(type: Environment.Type) = LocalFeatureToggleRepository(
        RuntimeEnvironment.getApplication(), Gson(),
        Environment.fromSettings(Properties().apply { setProperty("vallelix.environment", type.name) }),
        Schedulers.trampoline()
    )

    @Test
    fun storedTogglesCountInDevelopmentBuildsOnlyAndSetTheApiVersion() {
        val development = repository(Environment.Type.DEVELOPMENT)
        assertEquals("1.11.11", development.getApiVersion().blockingGet())
        // After this call sets postableOptionsEndpoint and cachedDatabase, the API version moves
        // from 1.11.11 to 1.13.0.
        development.apply { copy(postableOptionsEndpoint = true, cachedDatabase = true) }
        assertEquals("1.13.0", development.getApiVersion().blockingGet())

        // A new development instance reads both flags back, so they were persisted rather than
        // held in memory.
        val reopened = repository(Environment.Type.DEVELOPMENT)
        assertEquals(LocalFeatureToggleModel(cachedDatabase = true, postableOptionsEndpoint = true), reopened.get().blockingGet())

        // In production, the stored flags are ignored: the model is the default and the version
        // stays at 1.11.11.
        val release = repository(Environment.Type.PRODUCTION)
        assertEquals(LocalFeatureToggleModel(), release.get().blockingGet())
        assertEquals("1.11.11", release.getApiVersion().blockingGet())
    }

    @Test
    fun combinedTogglesTakeTwoFlagsLocallyAndTheRestFromTheNetwork() {
        // In the result, cachedDatabase is dropped, postableOptionsEndpoint and
        // customPageLinkNavigation come from the local model, and the other three flags come from
        // the network response.
        val combined = FeatureToggleModel.getCombinedToggles(
            FeaturesResponse(taskManagement = true, taskManagementFeedback = true, multiplePins = true),
            LocalFeatureToggleModel(cachedDatabase = true, postableOptionsEndpoint = true, customPageLinkNavigation = true)
        )
        assertEquals(
            FeatureToggleModel(taskManagement = true, taskManagementFeedback = true, multiplePins = true, postableOptionsEndpoint = true, customPageLinkNavigation = true),
            combined
        )
    }
}
