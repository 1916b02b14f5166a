/*
 * Toggles kept on the device, stored as JSON by the repository, all off by default.
 */
package com.vallelix.storage.repository.featuretoggle

data class LocalFeatureToggleModel(
    val cachedDatabase: Boolean = false,
    val postableOptionsEndpoint: Boolean = false,
    val customPageLinkNavigation: Boolean = false
)
