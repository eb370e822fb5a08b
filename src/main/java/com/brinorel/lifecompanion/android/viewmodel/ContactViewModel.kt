/*
 * Keeps contact screen data in one StateFlow of ContactUiState, which holds the sorted contacts,
 * countries, code lists grouped by category, search text and dialog state. Contacts come from a
 * repository supplied by SupabaseConfig, and codes come from the FMS repository. The init block
 * reloads contacts and codes when auth changes, when a sync ends and when sync settings change,
 * and skips each reload while SyncManager.isTransitioning is true. Add, update and delete each
 * save through the repository first and then call loadContacts to refresh the list.
 */
package com.brinorel.lifecompanion.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.Contact
import com.brinorel.lifecompanion.data.repository.ContactRepository
import com.brinorel.lifecompanion.data.repository.CountryRepository
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ContactViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is a var because a sync settings change replaces it, so later loads and saves use the
     * new repository.
     */
    private var repository: ContactRepository = SupabaseConfig.getContactRepository()
    /**
     * Nullable, so its calls are null-safe; if it is null, countries stay at their default in the
     * state.
     */
    private var countryRepository: CountryRepository? = SupabaseConfig.countryRepository
    private val fmsRepository = SupabaseConfig.fmsRepository
    
    /**
     * Every update copies the current state and replaces it, so fields set elsewhere are kept.
     */
    private val _uiState = MutableStateFlow(ContactUiState())
    val uiState: StateFlow<ContactUiState> = _uiState

    init {
        loadContacts()
        loadCodes()
        
        // Observe login changes
        viewModelScope.launch {
            SupabaseConfig.authFlow.collect { isAuthenticated ->
                if (!SyncManager.isTransitioning.value) {
                    loadContacts()
                    loadCodes()
                }
            }
        }

        // Observe countries
        viewModelScope.launch {
            // Initialization finishes before collecting starts; collectLatest then pushes each
            // country list into the state.
            countryRepository?.initialize()
            countryRepository?.countries?.collectLatest { countries ->
                if (!SyncManager.isTransitioning.value) {
                    _uiState.value = _uiState.value.copy(countries = countries)
                }
            }
        }

        // Observe sync status to reload contacts once syncing is not running
        viewModelScope.launch {
            SyncManager.isSyncing.collect { isSyncing ->
                if (!SyncManager.isTransitioning.value && !isSyncing) {
                    loadContacts()
                    loadCodes()
                }
            }
        }

        // Observe sync settings changes
        viewModelScope.launch {
            SupabaseConfig.syncSettingsChanged.collect {
                if (!SyncManager.isTransitioning.value) {
                    // Both repositories are fetched again before the reload, so the reload reads
                    // from the new sources.
                    repository = SupabaseConfig.getContactRepository()
                    countryRepository = SupabaseConfig.countryRepository
                    loadContacts()
                    loadCodes()
                }
            }
        }
    }

    private fun loadCodes() {
        viewModelScope.launch {
            val lang = SupabaseConfig.selectedLanguage
            try {
                // One request covers all four categories; groupBy splits them by category, and any
                // missing category becomes an empty list. For example, if only TYPE and GENDER
                // codes come back, titleCodes and relationshipCodes are set empty.
                val codes = fmsRepository.getFmsCodes("CONTACT", listOf("TYPE", "TITLE", "GENDER", "RELATIONSHIP"), lang)
                val codesByCategory = codes.groupBy { it.category }
                _uiState.value = _uiState.value.copy(
                    contactTypes = codesByCategory["TYPE"] ?: emptyList(),
                    titleCodes = codesByCategory["TITLE"] ?: emptyList(),
                    genderCodes = codesByCategory["GENDER"] ?: emptyList(),
                    relationshipCodes = codesByCategory["RELATIONSHIP"] ?: emptyList()
                )
            } catch (e: Exception) {
                // Fall back to cached codes if loading fails
                val cachedCodes = fmsRepository.getCachedFmsCodes("CONTACT", listOf("TYPE", "TITLE", "GENDER", "RELATIONSHIP"), lang)
                // The cached codes use the same grouping, so the state looks the same whichever
                // path succeeds.
                val codesByCategory = cachedCodes.groupBy { it.category }
                _uiState.value = _uiState.value.copy(
                    contactTypes = codesByCategory["TYPE"] ?: emptyList(),
                    titleCodes = codesByCategory["TITLE"] ?: emptyList(),
                    genderCodes = codesByCategory["GENDER"] ?: emptyList(),
                    relationshipCodes = codesByCategory["RELATIONSHIP"] ?: emptyList()
                )
            }
        }
    }

    fun loadContacts() {
        // This returns before launching, so isLoading is not changed during a transition.
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val dbContacts = repository.getAll()
                
                // Sort alphabetically using locale and special handling for Chinese
                val collator = Collator.getInstance(Locale.getDefault())
                // The sort key follows the default locale. For zh, the last name comes first with
                // no space (last "Li", first "Na" gives "LiNa"); otherwise the key is "Na Li". The
                // collator orders keys by that locale's rules, not by raw character codes.
                val sortedContacts = dbContacts.sortedWith(compareBy(collator) {
                    if (Locale.getDefault().language == "zh") {
                        "${it.lastName}${it.firstName}"
                    } else {
                        "${it.firstName} ${it.lastName}"
                    }
                })
                _uiState.value = _uiState.value.copy(
                    contacts = sortedContacts,
                    isLoading = false
                )
            } catch (e: Exception) {
                // On failure the previous contacts list stays, and only the loading flag is
                // cleared.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun searchContacts(query: String) {
        // Only the query is stored; this class does not filter contacts by it.
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun addContact(contact: Contact) {
        viewModelScope.launch {
            // The id is "new_" plus the current millis, such as "new_12345", and updatedAt takes
            // its own separate reading of the clock.
            val newContact = contact.copy(
                id = "new_${currentTimeMillis()}",
                updatedAt = currentTimeMillis()
            )
            // The save finishes before loadContacts runs, so the reload includes the new contact.
            repository.save(newContact)
            loadContacts()
        }
    }

    fun updateContact(contact: Contact) {
        viewModelScope.launch {
            val updatedContact = contact.copy(updatedAt = currentTimeMillis())
            repository.save(updatedContact)
            loadContacts()
        }
    }

    fun deleteContact(contactId: String) {
        viewModelScope.launch {
            repository.delete(contactId)
            loadContacts()
        }
    }

    fun showAddDialog(contact: Contact? = null) {
        // Passing a contact stores it as editingContact; with no argument, editingContact is null.
        _uiState.value = _uiState.value.copy(
            showAddDialog = true,
            editingContact = contact
        )
    }

    fun hideAddDialog() {
        // Clearing editingContact means a later showAddDialog with no argument does not reuse the
        // old contact.
        _uiState.value = _uiState.value.copy(
            showAddDialog = false,
            editingContact = null
        )
    }
}
