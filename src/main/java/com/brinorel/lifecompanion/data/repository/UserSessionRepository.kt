/*
 * Records user sessions in the Supabase `user_sessions` table and stamps `profiles` at login, with
 * every timestamp written as an ISO-8601 string from `getNowIso`. Each public method launches its
 * work on a shared `Dispatchers.Default` scope and returns at once, so callers get no completion
 * signal; only `isSessionActive` reports back, through its callback. Failures are caught inside
 * each coroutine and only printed, or turned into `false`. Because calls run concurrently, an
 * update or end issued right after `startSession` may reach the table before the insert does.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.UserSession
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant

class UserSessionRepository {
    private val client = SupabaseConfig.client
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Each call reads the clock anew, so two calls in one expression can differ by a few
     * milliseconds.
     */
    private fun getNowIso(): String = Instant.fromEpochMilliseconds(currentTimeMillis()).toString()

    fun startSession(session: UserSession) {
        scope.launch {
            try {
                println("DEBUG_SESSION: [Start] User: ${session.userId}")

                // Only null fields are filled, so caller-supplied timestamps and platform values
                // are kept, while `isActive` is always forced to true.
                val sessionToInsert = session.copy(
                    startedAt = session.startedAt ?: getNowIso(),
                    lastActivityAt = session.lastActivityAt ?: getNowIso(),
                    userAgent = session.userAgent ?: getPlatformUserAgent(),
                    ipAddress = session.ipAddress ?: getPlatformIpAddress(),
                    isActive = true
                )

                // `select()` asks for the inserted row back, which is what lets the `id` check
                // below see the stored session.
                val response = client.postgrest.from("user_sessions").insert(sessionToInsert) {
                    select()
                }

                // Decode list and take first item
                val createdSession = response.decodeList<UserSession>().firstOrNull()

                // The profile is stamped only when a row with an id came back; if this update
                // throws, the session row already exists and the error is only logged.
                if (createdSession?.id != null) {
                    val now = getNowIso()
                    client.postgrest.from("profiles").update(buildJsonObject {
                        put("last_login_at", now)
                        put("updated_at", now)
                    }) {
                        filter { eq("id", session.userId) }
                    }
                    println("DEBUG_SESSION: [Start] Success, ID: ${createdSession.id}")
                }

            } catch (e: Exception) {
                println("DEBUG_SESSION: [Start] Error: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    fun updateSession(token: String, lastPageVisited: String?) {
        scope.launch {
            try {
                val now = getNowIso()
                println("DEBUG_SESSION: [Update] Page: $lastPageVisited at $now")
                val updateData = buildJsonObject {
                    put("last_page_visited", lastPageVisited)
                    put("last_activity_at", now)
                }
                // Matching on `is_active` too means a session already ended keeps its final
                // activity time instead of being touched again.
                client.postgrest.from("user_sessions").update(updateData) {
                    filter {
                        eq("session_token", token)
                        eq("is_active", true)
                    }
                }
            } catch (e: Exception) {
                println("DEBUG_SESSION: [Update] Error: ${e.message}")
            }
        }
    }

    fun isSessionActive(sessionId: Long, onResult: (Boolean) -> Unit) {
        scope.launch {
            try {
                val response = client.postgrest.from("user_sessions").select(
                    Columns.list("is_active")
                ) { filter { eq("id", sessionId) } }

                val sessions = response.decodeList<UserSession>()
                // No matching row, or a null flag, counts as inactive.
                val isActive = sessions.firstOrNull()?.isActive ?: false

                // The callback runs on a `Dispatchers.Default` thread, so UI work inside it must
                // switch threads itself.
                onResult(isActive)
            } catch (e: Exception) {
                onResult(false)
            }
        }
    }
    fun endSession(token: String) {
        scope.launch {
            try {
                val now = getNowIso()
                println("DEBUG_SESSION: [End] at $now")
                val updateData = buildJsonObject {
                    put("ended_at", now)
                    put("is_active", false)
                }
                // Only the token is matched, so ending an already-ended session overwrites its
                // `ended_at`.
                client.postgrest.from("user_sessions").update(updateData) {
                    filter { eq("session_token", token) }
                }
            } catch (e: Exception) {
                println("DEBUG_SESSION: [End] Error: ${e.message}")
            }
        }
    }

    fun endUserSessions(userId: String) {
        scope.launch {
            try {
                val now = getNowIso()
                val updateData = buildJsonObject {
                    put("is_active", false)
                    put("ended_at", now)
                }
                // Closes every still-active session of the user in one update; sessions already
                // ended keep their original `ended_at`.
                client.postgrest.from("user_sessions").update(updateData) {
                    filter {
                        eq("user_id", userId)
                        eq("is_active", true)
                    }
                }
            } catch (e: Exception) {
                println("DEBUG_SESSION: [EndAll] Error: ${e.message}")
            }
        }
    }
}
