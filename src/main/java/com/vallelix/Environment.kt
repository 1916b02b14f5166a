/*
 * Holds the server URLs and build type the app runs against, as read by fromSettings from JVM
 * system properties, with a local default for each one that is absent.
 */
package com.vallelix

import java.util.Properties

/** Where the app's servers are; the URLs are settings (System properties), see [fromSettings]. */
class Environment(
    val name: String,
    val type: Type,
    val whiteLabelAppId: String,
    val authBaseUrl: String,
    val apiBaseUrl: String,
    val emitterUrl: String
) {
    enum class Type { DEVELOPMENT, PRODUCTION }

    fun isDevelopmentBuild(): Boolean = type == Type.DEVELOPMENT

    companion object {
        fun fromSettings(properties: Properties = System.getProperties()): Environment {
            // valueOf is case-sensitive. An absent property gives DEVELOPMENT, and "PRODUCTION"
            // gives PRODUCTION with the name "production". Any other spelling throws
            // IllegalArgumentException.
            val type = Type.valueOf(properties.getProperty("vallelix.environment", Type.DEVELOPMENT.name))
            return Environment(
                name = type.name.lowercase(),
                type = type,
                whiteLabelAppId = "candid",
                authBaseUrl = properties.getProperty("vallelix.authBaseUrl", "http://127.0.0.1:8080/"),
                apiBaseUrl = properties.getProperty("vallelix.apiBaseUrl", "http://127.0.0.1:8080/"),
                emitterUrl = properties.getProperty("vallelix.emitterUrl", "tcp://127.0.0.1:1883")
            )
        }
    }
}
