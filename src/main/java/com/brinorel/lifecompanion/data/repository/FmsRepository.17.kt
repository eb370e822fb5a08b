package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.AppSetting
import com.brinorel.lifecompanion.data.models.CryptoPayment
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

class FmsRepository {
    private val client: SupabaseClient
    
    suspend fun getAppSettings(keys: List<String>): List<AppSetting> {
        return try {
            client.from("app_settings").select(Columns.ALL) {
                filter { isIn("key", keys) }
            }.decodeList<AppSetting>()
        } catch (e: Exception) {
            println("FMS_DEBUG: getAppSettings failed: ${e.message}")
            // Any failure yields an empty list, so callers cannot tell a failed query from keys
            // that have no stored settings.
            emptyList()
        }
    }

    suspend fun submitCryptoPayment(payment: com.brinorel.lifecompanion.data.models.CryptoPayment): com.brinorel.lifecompanion.data.models.CryptoPayment? {
        return try {
            // select() makes the insert return the stored row
            client.from("crypto_payments").insert(payment) {
                select()
            }.decodeSingleOrNull<CryptoPayment>()
        } catch (e: Exception) {
            println("FMS_DEBUG: submitCryptoPayment failed: ${e.message}")
            // Null covers both a failed insert and an insert whose response held no row.
            null
        }
    }
}
