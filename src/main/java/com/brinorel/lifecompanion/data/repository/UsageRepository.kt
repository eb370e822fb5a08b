/*
 * Asks the Supabase backend, through two Postgres RPC functions, whether a named feature may be
 * used and records a use of it. Each function takes the feature name as p_feature_name, and its
 * reply is decoded into a FeatureUsageStatus.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.FeatureUsageStatus
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UsageRepository(
    private val client: SupabaseClient
) {
    suspend fun checkUsage(featureName: String): FeatureUsageStatus {
        return try {
            client.postgrest.rpc("check_feature_usage", buildJsonObject {
                put("p_feature_name", featureName)
            }).decodeAs<FeatureUsageStatus>()
        } catch (e: Exception) {
            println("UsageRepository: checkUsage failed: ${e.message}")
            // Allow the feature if the usage check fails
            FeatureUsageStatus(true, null, 0, null)
        }
    }

    /**
     * Records one use through the increment function and returns the status decoded from its
     * reply.
     */
    suspend fun incrementUsage(featureName: String): FeatureUsageStatus {
        return try {
            client.postgrest.rpc("increment_feature_usage", buildJsonObject {
                put("p_feature_name", featureName)
            }).decodeAs<FeatureUsageStatus>()
        } catch (e: Exception) {
            println("UsageRepository: incrementUsage failed: ${e.message}")
            // Uses the same permissive fallback as checkUsage, so a failed increment still lets
            // the feature through.
            FeatureUsageStatus(true, null, 0, null)
        }
    }
}
