package com.vallelix.ui.view

/** What the host's floating action button shows. */
enum class FabState { NONE }
