/*
 * Treats an empty string the same as null; others pass through unchanged.
 */
package com.vallelix.extensions

fun String?.emptyToNull(): String? = if (isNullOrEmpty()) null else this
