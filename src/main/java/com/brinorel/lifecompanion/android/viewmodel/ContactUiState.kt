/*
 * Immutable snapshot of contact screen state: loaded contacts, country and code lookup lists, and
 * flags for loading, the add dialog, editing and search.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.Contact
import com.brinorel.lifecompanion.data.models.CountryCode
import com.brinorel.lifecompanion.data.models.FmsCode

/**
 * Every field has a default, so ContactUiState() is an empty, non-loading start state;
 * editingContact null means no contact is being edited.
 */
data class ContactUiState(
    val contacts: List<Contact> = emptyList(),
    val countries: List<CountryCode> = emptyList(),
    val contactTypes: List<FmsCode> = emptyList(),
    val titleCodes: List<FmsCode> = emptyList(),
    val genderCodes: List<FmsCode> = emptyList(),
    val relationshipCodes: List<FmsCode> = emptyList(),
    val isLoading: Boolean = false,
    val showAddDialog: Boolean = false,
    val editingContact: Contact? = null,
    val searchQuery: String = ""
)
