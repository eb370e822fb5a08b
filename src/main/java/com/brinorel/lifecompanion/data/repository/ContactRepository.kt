/*
 * Keeps contacts in a local SQL store and in the Supabase "contact" table in step, by filling in
 * the hooks that BaseRepository calls. Every local row carries a sync status. Pending rows are
 * pushed through syncItemWithSupabase, which maps the row to a SupabaseContact, sends it, decodes
 * the server's reply and rewrites the local row from that reply. A local id that does not parse as
 * a Long marks a contact the server has not yet given an id. Pulls are narrowed by applySyncFilter
 * to the current user's rows changed since the last sync.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Contact
import com.brinorel.lifecompanion.db.ContactQueries
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.utils.SupabaseConfig
import com.brinorel.lifecompanion.db.Contact as Contact_Entity

import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlin.time.Instant

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ContactRepository(private val database: LifeCompanionDatabase) : BaseRepository<Contact, SupabaseContact>(
    tableName = "contact"
) {
    /**
     * Every local read and write in this class goes through these generated queries on the shared
     * database.
     */
    private val queries: ContactQueries = database.contactQueries

    /**
     * Nullable text columns turn into empty strings through toModel, so callers never see null for
     * those fields.
     */
    override suspend fun localSelectAll(): List<Contact> = queries.selectAll().executeAsList().map { it.toModel() }

    override suspend fun localSelectPending(): List<Contact> = queries.selectPendingSync().executeAsList().map { it.toModel() }

    /**
     * The status written is the syncStatus argument, not item.syncStatus, so the caller decides
     * how the row is flagged.
     */
    override suspend fun localInsert(item: Contact, syncStatus: String) {
        queries.insertContact(
            id = item.id,
            lastName = item.lastName,
            firstName = item.firstName,
            title = item.title,
            company = item.company,
            homePhone = item.homePhone,
            workPhone = item.workPhone,
            cellphone = item.cellphone,
            fax = item.fax,
            email = item.email,
            type = item.type,
            address1 = item.address1,
            address2 = item.address2,
            city = item.city,
            state = item.state,
            country = item.country,
            zipCode = item.zipCode,
            gender = item.gender,
            birthday = item.birthday,
            hobbies = item.hobbies,
            referredBy = item.referredBy,
            url = item.url,
            note = item.note,
            relationship = item.relationship,
            updatedAt = item.updatedAt,
            syncStatus = syncStatus
        )
    }

    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        // The generated query takes the new status first, then the timestamp, then the id in its
        // WHERE position.
        queries.updateSyncStatus(syncStatus, updatedAt, id)
    }

    override suspend fun localHardDelete(id: String) {
        queries.hardDeleteById(id)
    }

    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        // A contact without a server id was never pushed; a server delete by it would fail the sync.
        if (id.toLongOrNull() == null) return localHardDelete(id)
        // A numeric id belongs to a row already on the server, so it goes to deleteById with the
        // new timestamp instead of being removed outright.
        queries.deleteById(updatedAt, id)
    }

    /**
     * This is not suspend. executeAsOneOrNull gives null when no row matches and throws if more
     * than one does.
     */
    override fun localFindById(id: String): Contact? = queries.selectById(id).executeAsOneOrNull()?.toModel()

    /**
     * Each text field is cut to a fixed length and then turned to null if blank. For example,
     * country "Canada" becomes "Ca", and a blank type becomes "na". A non-numeric id such as
     * "a1b2" maps to a null id, while "42" maps to 42. Birthday and updatedAt go from epoch
     * milliseconds to ISO-8601, so 0 gives "1970-01-01T00:00:00Z". An updatedAt of 0 or less is
     * replaced by the current time. Note is not truncated.
     */
    override fun mapToSupabase(item: Contact): SupabaseContact {
        return SupabaseContact(
            id = item.id.toLongOrNull(),
            userId = SupabaseConfig.currentUserId,
            lastName = item.lastName.take(30).ifBlank { null },
            firstName = item.firstName.take(30).ifBlank { null },
            title = item.title.take(48).ifBlank { null },
            company = item.company.take(84).ifBlank { null },
            homePhone = item.homePhone.take(28).ifBlank { null },
            workPhone = item.workPhone.take(28).ifBlank { null },
            cellphone = item.cellphone.take(28).ifBlank { null },
            fax = item.fax.take(28).ifBlank { null },
            email = item.email.take(58).ifBlank { null },
            type = item.type.take(30).ifBlank { "na" },
            address1 = item.address1.take(68).ifBlank { null },
            address2 = item.address2.take(68).ifBlank { null },
            city = item.city.take(40).ifBlank { null },
            state = item.state.take(40).ifBlank { null },
            country = item.country.take(2).ifBlank { null },
            zipCode = item.zipCode.take(40).ifBlank { null },
            gender = item.gender?.take(1)?.ifBlank { null },
            birthday = item.birthday?.let { Instant.fromEpochMilliseconds(it).toString() },
            hobbies = item.hobbies.take(180).ifBlank { null },
            referredBy = item.referredBy,
            url = item.url.take(80).ifBlank { null },
            note = item.note.ifBlank { null },
            relationship = item.relationship.take(30).ifBlank { null },
            updatedAt = Instant.fromEpochMilliseconds(
                if (item.updatedAt > 0L) item.updatedAt else currentTimeMillis()
            ).toString()
        )
    }

    /**
     * The conversion back to Contact is delegated to the toModel extension on SupabaseContact.
     */
    override fun mapToDomain(item: SupabaseContact): Contact = item.toModel()

    override suspend fun supabaseUpsert(item: SupabaseContact): PostgrestResult {
        // Rows without a server id are inserted without an id column so the server assigns one
        if (item.id == null) {
            // Null fields are left out so the server's column defaults apply. Type is always
            // present because mapToSupabase never leaves it null. Neither id nor updated_at is
            // sent here.
            val insertJson = buildJsonObject {
                item.userId?.let { put("user_id", JsonPrimitive(it)) }
                item.lastName?.let { put("last_name", JsonPrimitive(it)) }
                item.firstName?.let { put("first_name", JsonPrimitive(it)) }
                item.title?.let { put("title", JsonPrimitive(it)) }
                item.company?.let { put("company", JsonPrimitive(it)) }
                item.homePhone?.let { put("home_phone", JsonPrimitive(it)) }
                item.workPhone?.let { put("work_phone", JsonPrimitive(it)) }
                item.cellphone?.let { put("cellphone", JsonPrimitive(it)) }
                item.fax?.let { put("fax", JsonPrimitive(it)) }
                item.email?.let { put("email", JsonPrimitive(it)) }
                put("type", JsonPrimitive(item.type))
                item.address1?.let { put("address1", JsonPrimitive(it)) }
                item.address2?.let { put("address2", JsonPrimitive(it)) }
                item.city?.let { put("city", JsonPrimitive(it)) }
                item.state?.let { put("state", JsonPrimitive(it)) }
                item.country?.let { put("country", JsonPrimitive(it)) }
                item.zipCode?.let { put("zip_code", JsonPrimitive(it)) }
                item.gender?.let { put("gender", JsonPrimitive(it)) }
                item.birthday?.let { put("birthday", JsonPrimitive(it)) }
                item.hobbies?.let { put("hobbies", JsonPrimitive(it)) }
                item.referredBy?.let { put("referred_by", JsonPrimitive(it)) }
                item.url?.let { put("url", JsonPrimitive(it)) }
                item.note?.let { put("note", JsonPrimitive(it)) }
                item.relationship?.let { put("relationship", JsonPrimitive(it)) }
            }
            // select() makes the server return the created row, which carries the id it assigned.
            return postgrest.insert(insertJson) { select() }
        }
        // A row with a numeric id is sent whole, id included, so the server updates that row or
        // creates it under the same id.
        return postgrest.upsert(item) { select() }
    }

    override fun decodeList(result: PostgrestResult): List<SupabaseContact> = result.decodeList<SupabaseContact>()

    override fun decodeSingle(result: PostgrestResult): SupabaseContact = result.decodeSingle<SupabaseContact>()

    /**
     * A failure anywhere leaves the local row's status as it was, so the row stays eligible for a
     * later push.
     */
    override suspend fun syncItemWithSupabase(item: Contact) {
        try {
            val supabaseModel = mapToSupabase(item)
            val result = supabaseUpsert(supabaseModel)
            val decoded = decodeSingle(result)
            val serverModel = mapToDomain(decoded) ?: return

            // A locally created contact gets its server id: replace the local row with the server's copy
            if (item.id.toLongOrNull() == null && serverModel.id.isNotBlank()) {
                // The old row is dropped first, so the temporary local id does not live on next to
                // the server-id copy.
                queries.hardDeleteById(item.id)
                localInsert(serverModel.copy(syncStatus = "SYNCED"), "SYNCED")
            } else {
                // For an existing server row only the status and the server's timestamp are
                // stored; the other fields the server returned are not copied locally.
                localUpdateSyncStatus(item.id, "SYNCED", serverModel.updatedAt)
            }
        } catch (e: Exception) {
            // The failure is logged with the contact id and then rethrown, so the calling sync
            // loop still sees it.
            println("DEBUG_SYNC [contact]: syncItemWithSupabase FAILED for ${item.id}: ${e.message}")
            throw e
        }
    }

    /**
     * A lastSyncTime of 0 pulls all of the user's rows. Otherwise only rows with updated_at
     * strictly after that instant are pulled.
     */
    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        builder.eq("user_id", userId)
        if (lastSyncTime > 0L) {
            builder.gt("updated_at", Instant.fromEpochMilliseconds(lastSyncTime).toString())
        }
    }

    /**
     * Nullable text columns become empty strings, while type, gender, birthday, referredBy,
     * updatedAt and syncStatus pass through unchanged.
     */
    private fun Contact_Entity.toModel() = Contact(
        id = id,
        lastName = lastName ?: "",
        firstName = firstName ?: "",
        title = title ?: "",
        company = company ?: "",
        homePhone = homePhone ?: "",
        workPhone = workPhone ?: "",
        cellphone = cellphone ?: "",
        fax = fax ?: "",
        email = email ?: "",
        type = type,
        address1 = address1 ?: "",
        address2 = address2 ?: "",
        city = city ?: "",
        state = state ?: "",
        country = country ?: "",
        zipCode = zipCode ?: "",
        gender = gender,
        birthday = birthday,
        hobbies = hobbies ?: "",
        referredBy = referredBy,
        url = url ?: "",
        note = note ?: "",
        relationship = relationship ?: "",
        updatedAt = updatedAt,
        syncStatus = syncStatus
    )
}
