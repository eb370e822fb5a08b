package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of user_sessions. id is assigned by the server; every field has a default so a partial
 * select (e.g. is_active only) still decodes.
 */
@Serializable
data class UserSession(
    val id: Long? = null,
    @SerialName("user_id") val userId: String = "",
    @SerialName("session_token") val sessionToken: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("last_activity_at") val lastActivityAt: String? = null,
    @SerialName("user_agent") val userAgent: String? = null,
    @SerialName("ip_address") val ipAddress: String? = null,
    @SerialName("is_active") val isActive: Boolean? = null
)
