package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of user_passwords. Only the encrypted password is kept; an empty id marks a new entry.
 */
@Serializable
data class PasswordEntry(
    val id: String = "",
    @SerialName("user_id") val userId: String,
    val category: String = "",
    val name: String,
    val url: String = "",
    val username: String = "",
    @SerialName("encrypted_password") val encryptedPassword: String = "",
    val note: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
