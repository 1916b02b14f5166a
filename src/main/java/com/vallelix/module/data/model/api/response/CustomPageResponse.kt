package com.vallelix.module.data.model.api.response

/** A network's custom page: its title, icon url and HTML body. */
data class CustomPageResponse(val title: String = "", val icon: String = "", val body: String = "")
