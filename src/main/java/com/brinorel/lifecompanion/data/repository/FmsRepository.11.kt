package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.FmsCode
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase?,
    private val json: Json
) {
    suspend fun deleteFmsAlert(alertId: Int) {
        try {
            client.postgrest.from("alerts").delete {
                filter { eq("id", alertId) }
            }
            database?.fmsQueries?.deleteFmsAlert(alertId)
        } catch (e: Exception) {
            println("FMS_DEBUG: deleteFmsAlert failed: ${e.message}")
            throw e
        }
    }

    /**
     * Fetches FMS code definitions from the fms.codes table via RPC exec_sql.
     */
    suspend fun getFmsCodes(tname: String, categories: List<String>, language: String = "English"): List<FmsCode> {
        val dbLang = mapLanguage(language)
        val catsJoined = categories.joinToString(",") { "'${it.replace("'", "''")}'" }
        
        val sql = "SELECT tname, category, code, descript, parent FROM fms.codes " +
                  "WHERE tname='${tname.replace("'", "''")}' AND category IN ($catsJoined) AND language='${dbLang.replace("'", "''")}'"
        
        return try {
            val result = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", sql)
            })
            val data = result.data
            val list: List<FmsCode> = if (data == "null" || data.isEmpty() || data == "[]") {
                emptyList()
            } else {
                try {
                    // The response may be an array, a single object, or a JSON-encoded string
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement<List<FmsCode>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<FmsCode>(element))
                        is JsonPrimitive -> try {
                            json.decodeFromString<List<FmsCode>>(element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString<FmsCode>(element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${FmsCode::class.simpleName}: ${e.message}\nData: $data")
                    emptyList<FmsCode>()
                }
            }
            if (list.isNotEmpty()) saveFmsCodes(tname, categories, list, language)
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getFmsCodes failed: ${e.message}")
            getCachedFmsCodes(tname, categories, language)
        }
    }

    fun getCachedFmsCodes(tname: String, categories: List<String>, language: String = "English"): List<FmsCode> {
        return try {
            database?.fmsQueries?.getFmsCodes(tname, categories, language)
                ?.executeAsList()
                ?.map { FmsCode(it.tname, it.category, it.code, it.descript, it.parent) }
                ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveFmsCodes(tname: String, categories: List<String>, codes: List<FmsCode>, language: String) {
        try {
            if (database != null) {
                database.transaction {
                    database.fmsQueries.deleteFmsCodes(tname, categories, language)
                    codes.forEach {
                        database.fmsQueries.insertFmsCode(it.tname, it.category, it.code, language, it.descript, it.parent)
                    }
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving FmsCodes: ${e.message}")
        }
    }
}
