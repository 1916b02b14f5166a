package com.vallelix.ui.activities.custompage

import com.vallelix.ui.navigation.NavBase
import com.vallelix.viewmodel.rx.OneShot

/** The custom page as shown (HTML body, icon url, title) and its pending one-time events. */
data class PageState(
    val body: String,
    val icon: String,
    val title: String,
    val askForStoragePermission: OneShot<Unit>,
    val error: OneShot<Throwable>,
    val navigateTo: OneShot<NavBase>
)
