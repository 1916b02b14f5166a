package com.vallelix.util

import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleModel

/** Compares dotted versions numerically part by part, so "1.9.0" < "1.11.11". */
fun apiVersionsComparator(): Comparator<String> = Comparator { a, b ->
    val left = a.split('.').map { it.toInt() }
    // A part that is not an integer, such as "1.2-beta", throws NumberFormatException.
    val right = b.split('.').map { it.toInt() }
    for (i in 0 until maxOf(left.size, right.size)) {
        // A missing part counts as 0, so "1.12" equals "1.12.0".
        val result = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (result != 0) return@Comparator result
    }
    0
}

/** The minimum API version each enabled local toggle requires. */
fun LocalFeatureToggleModel.extractApiVersions(): Iterable<String> = listOfNotNull(
    "1.12.0".takeIf { cachedDatabase },
    "1.13.0".takeIf { postableOptionsEndpoint },
    "1.14.0".takeIf { customPageLinkNavigation }
)
