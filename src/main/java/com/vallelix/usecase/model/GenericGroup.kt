package com.vallelix.usecase.model

import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.LocalizedGroupType

/** A group's kind as a search suggestion shows it; organisational kinds carry the network's name. */
sealed class GenericGroup {
    abstract val groupType: GroupType

    data class Basic(override val groupType: GroupType) : GenericGroup()

    /**
     * Only organisational kinds carry a localised name; Basic has just the type.
     */
    data class Organizational(
        override val groupType: GroupType,
        val localizedGroupType: LocalizedGroupType
    ) : GenericGroup()
}
