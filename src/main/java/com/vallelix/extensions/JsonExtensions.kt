/*
 * Wraps a string map in a JSONObject, one entry per key.
 */
package com.vallelix.extensions

import org.json.JSONObject

fun Map<String, String>.toJSONObject(): JSONObject = JSONObject(this)
