package com.vallelix.usecase

/** The group could not be fetched from the server, so it was not stored locally. */
class GroupNotSyncedError(val groupEid: String) : Exception("Group $groupEid could not be synced")
