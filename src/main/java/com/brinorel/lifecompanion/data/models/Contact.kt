/*
 * Holds one contact record that kotlinx.serialization maps to snake_case keys through SerialName,
 * and that satisfies Syncable through id, updatedAt, syncStatus and userId.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoded input may omit every other key; type then falls back to
 * "na", updatedAt to 0 and syncStatus to "SYNCED".
 */
@Serializable
data class Contact(
    override val id: String,
    @SerialName("last_name")    val lastName: String = "",
    @SerialName("first_name")   val firstName: String = "",
    val title: String = "",
    val company: String = "",
    @SerialName("home_phone")   val homePhone: String = "",
    @SerialName("work_phone")   val workPhone: String = "",
    val cellphone: String = "",
    val fax: String = "",
    val email: String = "",
    val type: String = "na",
    val address1: String = "",
    val address2: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    @SerialName("zip_code")     val zipCode: String = "",
    val gender: String? = null,
    val birthday: Long? = null,
    val hobbies: String = "",
    @SerialName("referred_by")  val referredBy: Long? = null,
    val url: String = "",
    val note: String = "",
    val relationship: String = "",

    @SerialName("updated_at") override val updatedAt: Long = 0L,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED"
) : Syncable {
    /**
     * A getter with no backing field is left out of serialization, so every contact reports an
     * empty userId.
     */
    override val userId: String
        get() = ""
}
