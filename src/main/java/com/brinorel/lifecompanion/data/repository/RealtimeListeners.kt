package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.setupRealtimeListeners() {
        try {
            val client = SupabaseConfig.client
            System.out.println("DEBUG_SYNC [Realtime]: Initializing Realtime connection at ${SupabaseConfig.client.supabaseUrl}")
            val channel = client.realtime.channel("sync_changes")
            
            // All change flows are registered before subscribe below, as the library expects for a
            // channel.
            SyncManager.repositories.keys.forEach { table ->
                val flow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                    this.table = table
                }
                // Collectors run in the caller's scope, so they outlive this function until that
                // scope is cancelled.
                launch {
                    flow.collect { action ->
                        System.out.println("DEBUG_SYNC [Realtime]: Change detected in $table: $action")
                        // Any change re-syncs the whole table; the change payload itself is not
                        // applied.
                        SyncManager.syncRepository(table)
                    }
                }
            }
            
            channel.subscribe()
            System.out.println("DEBUG_SYNC [Realtime]: Subscription attempt initiated.")
            
            launch {
                client.realtime.status.collect { status ->
                    System.out.println("DEBUG_SYNC [Realtime]: Connection status: $status")
                }
            }
        } catch (e: Exception) {
            System.out.println("DEBUG_SYNC [Realtime]: Error setting up listeners: ${e.message}")
            e.printStackTrace()
        }
    }
