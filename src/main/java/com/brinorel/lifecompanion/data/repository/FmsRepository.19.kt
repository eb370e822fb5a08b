package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.PasswordEntry
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase? = null
) {
    suspend fun savePasswordEntry(entry: PasswordEntry) {
        // Update the local cache before the remote write
        cachePasswordEntry(entry)

        // id, createdAt and updatedAt are not sent in the payload.
        val jsonData = buildJsonObject {
            put("user_id", entry.userId)
            put("category", entry.category)
            put("name", entry.name)
            put("url", entry.url)
            put("username", entry.username)
            put("encrypted_password", entry.encryptedPassword)
            put("note", entry.note)
        }

        try {
            // An empty id marks a new entry and goes to insert; any other id updates only the row
            // with that id.
            if (entry.id.isNotEmpty()) {
                client.postgrest.from("user_passwords").update(jsonData) {
                    filter { eq("id", entry.id) }
                }
            } else {
                client.postgrest.from("user_passwords").insert(jsonData)
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: savePasswordEntry failed: ${e.message}")
        }
    }

    private fun getCachedPasswordEntries(userId: String): List<PasswordEntry> {
        // Returns an empty list both when nothing is cached and when the read fails.
        return try {
            database?.passwordQueries?.getPasswordEntries(userId)?.executeAsList()?.map {
                PasswordEntry(
                    id = it.id,
                    userId = it.userId,
                    category = it.category,
                    name = it.name,
                    url = it.url,
                    username = it.username,
                    encryptedPassword = it.encryptedPassword,
                    note = it.note,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt
                )
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedPasswordEntries error: ${e.message}")
            emptyList()
        }
    }

    private fun savePasswordEntriesCache(userId: String, entries: List<PasswordEntry>) {
        try {
            // With no database this does nothing. The transaction keeps the delete and the inserts
            // together, so a failed insert does not leave the user's cache half replaced.
            database?.transaction {
                database.passwordQueries.deleteAllPasswordEntries(userId)
                entries.forEach { e ->
                    database.passwordQueries.insertPasswordEntry(e.id, e.userId, e.category, e.name, e.url, e.username, e.encryptedPassword, e.note, e.createdAt, e.updatedAt)
                }
            }
        } catch (e: Exception) { println("FMS_DEBUG: savePasswordEntriesCache error: ${e.message}") }
    }

    private fun cachePasswordEntry(entry: PasswordEntry) {
        try {
            database?.passwordQueries?.insertPasswordEntry(
                entry.id, entry.userId, entry.category, entry.name, entry.url, entry.username, entry.encryptedPassword, entry.note, entry.createdAt, entry.updatedAt
            )
        } catch (e: Exception) { println("FMS_DEBUG: cachePasswordEntry error: ${e.message}") }
    }
}
