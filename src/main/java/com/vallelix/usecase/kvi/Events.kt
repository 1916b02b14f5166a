/*
 * Holds fixed event-name strings for analytics, grouped by feature area under a companion object
 * so callers read them as Events.NAME.
 */
package com.vallelix.usecase.kvi

interface Events {
    /**
     * Each entry is a const val, so its text is inlined into callers at compile time and a changed
     * value only takes effect once those callers are rebuilt.
     */
    companion object {
        const val NEWS_LIST_OPENED = "Visit news section"
        const val NEWS_CREATE = "Create a news article"
        const val NEWS_DELETE = "Delete a news article"
        const val NEWS_ITEM_CLICKED = "Click on news card"
        const val NEWS_OPENED_FROM_TIMELINE = "Open news article from timeline"
        const val NEWS_ACKNOWLEDGMENT_LIST_OPENED = "View news acknowledgements"
        const val NEWS_READER_LIST_OPENED = "View news readers list"

        const val ACK_REQUEST_CONFIRMED = "Confirm acknowledgement dialog"
        const val ACK_REQUEST_DISMISSED = "Dismiss acknowledgement dialog"
        const val ACK_REQUEST_PRESSED = "Acknowledge news button"

        /**
         * Only the first five names in this group carry the bracketed prefix, while the new-task
         * and duplicate names are plain text.
         */
        const val TASK_MANAGEMENT_TAB_MY_TASKS = "[TM] My tasks"
        const val TASK_MANAGEMENT_TAB_OTHER_TASKS = "[TM] Other tasks"
        const val TASK_MANAGEMENT_TASK_CHECKED = "[TM] Check a task"
        const val TASK_MANAGEMENT_TASK_UNCHECKED = "[TM] Uncheck a task"
        const val TASK_MANAGEMENT_TASK_DETAIL_VIEW = "[TM] Detail view"
        const val TASK_MANAGEMENT_NEW_TASK_OUTSIDE_VIEW = "New task outside view"
        const val TASK_MANAGEMENT_TASK_DUPLICATE_START = "Duplicate task start"
        const val TASK_MANAGEMENT_TASK_DUPLICATE_CANCEL = "Duplicate task cancel"
        const val TASK_MANAGEMENT_TASK_DUPLICATE_SUCCESS = "Duplicate task success"

        /**
         * Chat names share a bracketed prefix in the same style as the first task names.
         */
        const val CHAT_CLICK_ON_SETTINGS = "[CHAT] Click on settings"
        const val CHAT_CLICK_ON_USER_NAME = "[CHAT] Click on user name"
        const val CHAT_VIEW_USER_PROFILE = "[CHAT] View user profile"

        const val CLOSE_EXTERNAL_APP = "Close external app"
        const val OPEN_EXTERNAL_APP = "Open external app"

        /**
         * Pinned-item names, like the external app and search groups, are plain text with no
         * prefix.
         */
        const val PINNED_ITEM = "Pinned item"
        const val CLICK_MENU_ITEM_APP = "Click menu item: App"
        const val CLICK_ON_PINNED_ITEM = "Click on pinned item"
        const val SWIPE_ON_PINNED_ITEMS = "Swipe on pinned items"

        /**
         * Search names cover opening, running, suggestions, filters and moving to results.
         */
        const val OPEN_SEARCH = "Open search"
        const val EXECUTE_SEARCH = "Execute search"
        const val CLICK_ON_A_SUGGESTION = "Click on a suggestion"
        const val SELECTED_FILTER = "Selected filter"
        const val GO_TO_A_SEARCH_RESULT = "Go to a search result"
        const val VIEW_ALL_RESULTS = "View all results"
    }
}
