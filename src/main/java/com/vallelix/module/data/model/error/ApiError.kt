package com.vallelix.module.data.model.error

import java.io.IOException

/**
 * An error the API reports by its code in an error answer ({"code": "..."}). An IOException, so
 * that an OkHttp interceptor can raise it and Retrofit hands it to onFailure.
 */
class ApiError(val code: Code, message: String? = null) : IOException(message ?: code.name) {
    /**
     * Without a message, the exception's message is the code's name, e.g. "NOT_FOUND".
     */
    enum class Code { ALREADY_MEMBER, NOT_MEMBER, NOT_FOUND, FORBIDDEN }
}
