package com.brinorel.lifecompanion.data.repository

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {

    /**
     * Verifica um pagamento de cripto via Edge Function.
     */
    suspend fun verifyCryptoPayment(paymentId: String): String? {
        return try {
            val response: HttpResponse = client.functions.invoke(
                function = "verify-crypto-payment",
                body = buildJsonObject { put("payment_id", paymentId) }
            )
            response.bodyAsText()
        } catch (e: Exception) {
            println("FMS_DEBUG: verifyCryptoPayment failed: ${e.message}")
            null
        }
    }

    /**
     * Obtém o último preço de um símbolo a partir do FMS.
     */
    suspend fun getSymbolLastPrice(symbol: String): Double? {
        try {
            // Consulta à tabela symbolstats do FMS via RPC exec_sql;
            // aspas simples duplicadas para o símbolo ficar como literal SQL
            val query = "SELECT COALESCE(l5, low) as price FROM fms.symbolstats WHERE symbol = '" +
                symbol.replace("'", "''") + "' LIMIT 1"

            val response = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            })

            // Aceita lista, objeto único ou JSON serializado dentro de uma string
            val data = response.data
            val dataList: List<JsonObject> = if (data != "null" && data.isNotEmpty() && data != "[]") {
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement(ListSerializer(JsonObject.serializer()), element)
                        is JsonObject -> listOf(json.decodeFromJsonElement(JsonObject.serializer(), element))
                        is JsonPrimitive -> try {
                            json.decodeFromString(ListSerializer(JsonObject.serializer()), element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString(JsonObject.serializer(), element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${JsonObject::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            } else {
                emptyList()
            }

            if (dataList.isNotEmpty()) {
                val priceElement = dataList[0]["price"]
                return priceElement?.jsonPrimitive?.doubleOrNull
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: getSymbolLastPrice failed: ${e.message}")
        }
        return null
    }

}
