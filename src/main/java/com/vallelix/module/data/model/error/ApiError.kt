package com.vallelix.module.data.model.error

/** An error the API reports by its code. */
class ApiError(val code: Code, message: String? = null) : Throwable(message ?: code.name) {
    enum class Code { ALREADY_MEMBER, NOT_FOUND, FORBIDDEN, UNKNOWN }
}
