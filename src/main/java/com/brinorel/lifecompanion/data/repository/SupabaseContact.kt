/*
 * Converts a row from a remote contacts table, whose columns use snake_case names, into the app's
 * Contact model. Serialization matches the nullable fields to those columns, and toModel fills the
 * gaps, turns the numeric id into text, parses timestamp strings to epoch milliseconds and marks
 * the result as synced.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Contact
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a row with missing columns still decodes, with type falling
 * back to "na".
 */
@Serializable
data class SupabaseContact(
    val id: Long? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    val title: String? = null,
    val company: String? = null,
    @SerialName("home_phone") val homePhone: String? = null,
    @SerialName("work_phone") val workPhone: String? = null,
    val cellphone: String? = null,
    val fax: String? = null,
    val email: String? = null,
    val type: String = "na",
    val address1: String? = null,
    val address2: String? = null,
    val city: String? = null,
    val state: String? = null,
    val country: String? = null,
    @SerialName("zip_code") val zipCode: String? = null,
    val gender: String? = null,
    val birthday: String? = null, // ISO format string
    val hobbies: String? = null,
    @SerialName("referred_by") val referredBy: Long? = null,
    val url: String? = null,
    val note: String? = null,
    val relationship: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
) {
    /**
     * Absent text fields become empty strings and a null id becomes "", while gender and
     * referredBy stay nullable.
     */
    fun toModel(): Contact {
        // A birthday that fails to parse becomes null, but a bad or missing updatedAt becomes 0L.
        return Contact(
            id = this.id?.toString() ?: "",
            lastName = this.lastName ?: "",
            firstName = this.firstName ?: "",
            title = this.title ?: "",
            company = this.company ?: "",
            homePhone = this.homePhone ?: "",
            workPhone = this.workPhone ?: "",
            cellphone = this.cellphone ?: "",
            fax = this.fax ?: "",
            email = this.email ?: "",
            type = this.type,
            address1 = this.address1 ?: "",
            address2 = this.address2 ?: "",
            city = this.city ?: "",
            state = this.state ?: "",
            country = this.country ?: "",
            zipCode = this.zipCode ?: "",
            gender = this.gender,
            birthday = this.birthday?.let { try { Instant.parse(it).toEpochMilliseconds() } catch (e: Exception) { null } },
            hobbies = this.hobbies ?: "",
            referredBy = this.referredBy,
            url = this.url ?: "",
            note = this.note ?: "",
            relationship = this.relationship ?: "",
            updatedAt = this.updatedAt?.let { 
                // Instant.parse expects ISO 8601 with a 'T' between date and time, so a value
                // joined by a space is rewritten first.
                try { 
                    // Accept a space as the date/time separator
                    val iso = if (it.contains(" ") && !it.contains("T")) it.replace(" ", "T") else it
                    Instant.parse(iso).toEpochMilliseconds() 
                } catch (e: Exception) { 
                    // An unparseable timestamp gives the same 0L as a missing one, so the two
                    // cases can't be told apart afterwards.
                    0L 
                } 
            } ?: 0L,
            syncStatus = "SYNCED"
        )
    }
}
