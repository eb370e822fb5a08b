package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.ParticipantUpdateRequest
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.utils.LocalImageManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiscussionRepository : BaseRepository() {

    /**
     * Returns the remote file name (null unless the upload succeeded) paired with the local path.
     */
    suspend fun uploadImage(fileName: String, bytes: ByteArray): Pair<String?, String?> {
        // ALWAYS save locally first with naming convention: [basename]_[YYMMddHHmm].[ext]
        val timestampStr = formatTimestampYYMMDDHHmm(currentTimeMillis())
        val lastDot = fileName.lastIndexOf('.')
        val baseName = if (lastDot != -1) fileName.substring(0, lastDot) else fileName
        // A name without a dot gets "jpg". A name ending in "." keeps an empty extension.
        val extension = if (lastDot != -1) fileName.substring(lastDot + 1) else "jpg"
        // Only the base name is sanitized; the extension is kept as given. For example, "my
        // photo.png" becomes "my_photo_<stamp>.png".
        val uniqueFileName = "${baseName.replace(Regex("[^a-zA-Z0-9]"), "_")}_$timestampStr.$extension"
        
        // The local copy is saved before the sync checks, so there is a local path even when
        // nothing is uploaded.
        val savedLocalPath = LocalImageManager.saveImage(bytes, uniqueFileName)
        
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) {
            return null to savedLocalPath
        }

        return try {
            val userId = SupabaseConfig.currentUserId
            // Storage objects sit under the user's folder, but only the bare file name is
            // returned.
            val remotePath = "$userId/$uniqueFileName"
            
            SupabaseConfig.client.storage.from("discussion-images").upload(remotePath, bytes)
            uniqueFileName to savedLocalPath
        } catch (e: Exception) {
            println("DEBUG_DISC: Image upload failed: ${e.message}")
            null to savedLocalPath
        }
    }

    fun getPublicImageUrl(path: String): String {
        // Gives an empty string when the path cannot be expanded.
        return ServerConfig.expandStorageUrl(path, "discussion-images") ?: ""
    }

    suspend fun updateParticipants(topicId: String, participants: List<String>) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return

        try {
            SupabaseConfig.client.postgrest.from("discussion_topics").update(
                ParticipantUpdateRequest(participants)
            ) {
                filter { eq("id", topicId) }
            }
            // Refetches the topic so local data reflects the server after the update.
            forceFetchTopicFromServer(topicId)
        } catch (e: Exception) {
            // Failures are ignored
        }
    }

    suspend fun getParticipantProfiles(participantIds: List<String>): List<Profile> = withContext(Dispatchers.Default) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return@withContext emptyList()
        
        SupabaseConfig.client.postgrest.from("profiles")
            .select { 
                filter { 
                    or {
                        // Each id adds one OR'ed equality match.
                        participantIds.forEach { id -> eq("id", id) }
                    }
                }
            }
            .decodeList<Profile>()
    }
}
