package com.vallelix.viewmodel.delegates.messageactions

/** Why a navigation the user asked for was not made. */
enum class ReasonNavigateFailed { UserAnonymized }
