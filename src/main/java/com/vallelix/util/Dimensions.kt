package com.vallelix.util

import kotlin.math.roundToInt

/** Rounds a pixel size (as Resources.getDimension gives it) to whole pixels. */
fun Float.roundToIntPx(): Int = roundToInt()
