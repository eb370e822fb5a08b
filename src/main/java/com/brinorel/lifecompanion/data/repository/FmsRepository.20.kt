package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase? = null
) {

    private val json = kotlinx.serialization.json.Json {
        // Extra columns in the response do not fail decoding.
        ignoreUnknownKeys = true
    }

    suspend fun deletePasswordEntry(userId: String, entryId: String) {
        // A guest user changes neither local nor remote data.
        if (userId == "GUEST") return

        try {
            // Delete locally first
            database?.passwordQueries?.deletePasswordEntry(entryId)
        } catch (e: Exception) {
            // A local failure does not stop the remote delete
        }

        try {
            // Delete remotely
            client.postgrest.from("user_passwords").delete {
                filter {
                    eq("id", entryId)
                    // Both filters must match, so only a row owned by this user is deleted.
                    eq("user_id", userId)
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: deletePasswordEntry failed: ${e.message}")
        }
    }

    private inline fun <reified T> parseListResponse(data: String): List<T> {
        // A literal null, an empty body or an empty array yields an empty list without parsing.
        if (data == "null" || data.isEmpty() || data == "[]") return emptyList()
        
        return try {
            val element = json.parseToJsonElement(data)
            when (element) {
                is kotlinx.serialization.json.JsonArray -> {
                    json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(kotlinx.serialization.serializer<T>()), element)
                }
                is kotlinx.serialization.json.JsonObject -> {
                    listOf(json.decodeFromJsonElement(kotlinx.serialization.serializer<T>(), element))
                }
                is kotlinx.serialization.json.JsonPrimitive -> {
                    // The primitive's content may hold an encoded list or a single encoded item
                    try {
                        json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(kotlinx.serialization.serializer<T>()), element.content)
                    } catch (e: Exception) {
                        // Reached when the content is not a list; if it is not a single item
                        // either, the outer catch returns an empty list.
                        listOf(json.decodeFromString(kotlinx.serialization.serializer<T>(), element.content))
                    }
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: parseListResponse failed for ${T::class.simpleName}: ${e.message}\nData: $data")
            // A parse failure yields the same empty list as no rows, so callers cannot tell the
            // two apart.
            emptyList()
        }
    }

}
