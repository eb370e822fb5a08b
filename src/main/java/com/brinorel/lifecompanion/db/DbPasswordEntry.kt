/*
 * Holds one saved login tied to a userId, with its password in encryptedPassword and createdAt and
 * updatedAt kept as Strings.
 */
package com.brinorel.lifecompanion.db

data class DbPasswordEntry(
    val id: String,
    val userId: String,
    val category: String,
    val name: String,
    val url: String,
    val username: String,
    val encryptedPassword: String,
    val note: String,
    val createdAt: String,
    val updatedAt: String
)
