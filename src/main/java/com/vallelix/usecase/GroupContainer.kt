package com.vallelix.usecase

import com.vallelix.module.data.model.api.response.GroupResponse

/** The body of VallelixService.getGroup: the group under "group". */
data class GroupContainer(val group: GroupResponse)
