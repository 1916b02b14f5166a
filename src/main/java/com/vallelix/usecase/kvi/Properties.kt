/*
 * Holds fixed property-name strings attached to analytics events, as compile-time constants under
 * a companion object.
 */
package com.vallelix.usecase.kvi

interface Properties {
    companion object {
        const val COMMENT_ENABLED = "Commenting enabled"
        const val IMAGES_COUNT = "Amount images"
        const val VIDEOS_COUNT = "Amount videos"
        const val FILES_COUNT = "Amount files"
        const val GROUP_TYPE = "Group type"

        const val FILTER_NAME = "Filter name"
        const val FILTER_RANK = "Filter rank"
        const val QUERY_KEYWORDS = "Query keywords"
        const val RESULT_RANK_IN_LIST = "Result rank in list"
        const val RESULT_CONTENT_EID = "Result/Content EID"
        /**
         * Unlike the surrounding keys, these two hold lowercase text, and ORIGIN is declared after
         * them.
         */
        const val ORIGIN_TASK_LIST = "task list"
        const val ORIGIN_TASK_DETAILS = "task details"

        const val ORIGIN = "Origin"

        const val ACKNOWLEDGEMENT_NEEDED = "Acknowledgement needed"

        const val CHAT_TYPE = "Chat type"

        /**
         * This key is camelCase, unlike the spaced names around it.
         */
        const val APP_ID = "appId"

        const val ITEM_TYPE = "Item type"

        const val PIN_DURATION = "Pin duration"
        const val LOCATION_OF_THE_PIN = "Location of the pin"
        const val TOTAL_PINS = "Total pins"
        const val AMOUNT_OF_PINNED_RECIPIENTS = "Amount of pinned recipients"

        /**
         * Declared in mixed case, so callers refer to it as Properties.State.
         */
        const val State = "State"

        const val SUGGESTION_TYPE = "Suggestion type"
        const val SUGGESTION_RANK = "Suggestion rank"
        const val CATEGORY_TYPE = "Category type"
    }
}
