package com.vallelix.viewmodel

/**
 * Marks a host activity that shares a FragmentBridgeViewModel with its fragments and applies the
 * activity configuration they set there.
 */
interface BridgeViewModel
