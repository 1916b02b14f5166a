package com.vallelix.ui.state

import java.util.UUID

/** A state with an id of its own, so two equal-looking states of different screens differ. */
interface UiStateWithId {
    val stateId: String
}

class UiStateWithIdDelegate : UiStateWithId {
    /**
     * Random and fixed for the instance's life, so two delegates practically never share an id.
     */
    override val stateId: String = UUID.randomUUID().toString()
}
