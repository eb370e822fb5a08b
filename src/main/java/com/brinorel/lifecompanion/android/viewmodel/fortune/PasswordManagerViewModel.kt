/*
 * Runs the password-vault screen behind a PIN and exposes its state as one StateFlow of
 * PasswordManagerUiState, which coroutines in viewModelScope update with copy(). At creation it
 * asks the repository whether a PIN hash exists. setPin stores a new hash, and unlock compares a
 * hash against the stored one. Either path then keeps the plain PIN in currentPin and in Settings
 * and loads the entries. Entry passwords are encrypted on save and decrypted for display with
 * currentPin, so saveEntry and decryptPasswordSync depend on an earlier unlock path having set it.
 * lock and resetPinChallenge clear the PIN and the shown entries.
 */
package com.brinorel.lifecompanion.android.viewmodel.fortune

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.brinorel.lifecompanion.data.models.PasswordEntry
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.PasswordCryptoUtils
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Instant

class PasswordManagerViewModel : ViewModel() {
    /**
     * Every method reads SupabaseConfig.currentUserId at call time instead of caching it, so each
     * action applies to whichever user is current at that moment.
     */
    private val repository = SupabaseConfig.fmsRepository
    private val settings: Settings = Settings()

    /**
     * Every write copies the current value and names only the changed fields, so the other fields
     * keep their values.
     */
    private val _uiState = MutableStateFlow(PasswordManagerUiState())
    val uiState: StateFlow<PasswordManagerUiState> = _uiState.asStateFlow()

    // Stores current unlocked PIN in memory for session usage
    private var currentPin: String? = null

    init {
        // The check runs in a coroutine, so hasPin reflects the stored hash only after the
        // repository call returns.
        checkPinStatus()
    }

    private fun checkPinStatus() {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            val pinHash = repository.getPasswordPinHash(userId)
            _uiState.value = _uiState.value.copy(hasPin = pinHash != null)
        }
    }

    fun setPin(pin: String) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            val hash = PasswordCryptoUtils.hashPin(pin)
            repository.updatePasswordPinHash(userId, hash)
            currentPin = pin
            // The key is per user, so user "u1" maps to "pw_pin_u1". unlockViaBiometric reads this
            // key, and resetPinChallenge removes it.
            settings.putString("pw_pin_$userId", pin)
            _uiState.value = _uiState.value.copy(isUnlocked = true, hasPin = true)
            // loadEntries launches its own coroutine, so this call returns without waiting for the
            // entries.
            loadEntries()
        }
    }

    fun unlock(pin: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val userId = SupabaseConfig.currentUserId
            val storedHash = repository.getPasswordPinHash(userId)
            // A missing stored hash is treated like a wrong PIN
            if (storedHash != null && storedHash == PasswordCryptoUtils.hashPin(pin)) {
                currentPin = pin
                settings.putString("pw_pin_$userId", pin)
                _uiState.value = _uiState.value.copy(isLoading = false, isUnlocked = true)
                loadEntries()
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Incorrect PIN")
            }
        }
    }

    fun lock() {
        currentPin = null
        _uiState.value = _uiState.value.copy(isUnlocked = false, entries = emptyList())
    }

    // BIOMETRIC CONVENIENCE METHOD
    fun unlockViaBiometric() {
        // Never checks the repository hash. It unlocks only if setPin or unlock saved a PIN for
        // this user earlier, and otherwise it changes nothing and sets no error.
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            val savedPin = settings.getStringOrNull("pw_pin_$userId")
            if (savedPin != null) {
                currentPin = savedPin
                _uiState.value = _uiState.value.copy(isUnlocked = true)
                loadEntries()
            }
        }
    }

    fun loadEntries() {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            // Unlike syncEntries, this fetches with getPasswordEntries. Both set isLoading around
            // the fetch and replace the whole list.
            _uiState.value = _uiState.value.copy(isLoading = true)
            val list = repository.getPasswordEntries(userId)
            _uiState.value = _uiState.value.copy(entries = list, isLoading = false)
        }
    }

    fun syncEntries() {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            _uiState.value = _uiState.value.copy(isLoading = true)
            val list = repository.syncPasswordEntries(userId)
            _uiState.value = _uiState.value.copy(entries = list, isLoading = false)
        }
    }

    fun saveEntry(
        category: String,
        name: String,
        url: String,
        username: String,
        passwordRaw: String,
        note: String,
        existingEntry: PasswordEntry?
    ) {
        // When locked, this returns before launching anything, so the save is dropped without an
        // error.
        val pin = currentPin ?: return
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            // Encrypt password if changed or new
            val finalEncrypted = if (passwordRaw.isNotEmpty()) {
                PasswordCryptoUtils.encryptPassword(passwordRaw, pin)
            } else {
                // An empty password field keeps the old ciphertext. For a new entry with an empty
                // field, "" is stored.
                existingEntry?.encryptedPassword ?: ""
            }

            // Instant.toString gives an ISO-8601 string. An edited entry keeps its original
            // createdAt, and only updatedAt changes.
            val nowStr = Instant.fromEpochMilliseconds(currentTimeMillis()).toString()
            val entry = PasswordEntry(
                id = existingEntry?.id ?: "",
                userId = userId,
                category = category.trim(),
                name = name,
                url = url,
                username = username,
                encryptedPassword = finalEncrypted,
                note = note,
                createdAt = existingEntry?.createdAt ?: nowStr,
                updatedAt = nowStr
            )

            repository.savePasswordEntry(entry)
            // A new entry gets its id from the server (the cache holds it under ""): reload from there
            syncEntries()
        }
    }

    fun deleteEntry(entryId: String) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            // Refreshes with loadEntries rather than syncEntries.
            repository.deletePasswordEntry(userId, entryId)
            loadEntries()
        }
    }

    // Use session simple decrypt for showing
    fun decryptPasswordSync(encrypted: String): String {
        // Returns display text instead of throwing, so callers show "LOCKED" or "Decryption
        // failed" when decryption can't be done.
        val pin = currentPin ?: return "LOCKED"
        return try {
            PasswordCryptoUtils.decryptPassword(encrypted, pin)
        } catch (e: Exception) {
            "Decryption failed"
        }
    }

    // Challenge user password then reset local password PIN
    fun resetPinChallenge(accountPassword: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Any exception, including one from signIn, reaches onResult as false. A missing email
            // gives false before any sign-in attempt.
            try {
                // Authenticate against primary account session
                val email = SupabaseConfig.getCurrentUserEmail()
                if (email == null) {
                    onResult(false)
                    return@launch
                }
                
                val isAuthValid = SupabaseConfig.signIn(email, accountPassword)
                if (isAuthValid) {
                    val userId = SupabaseConfig.currentUserId
                    // The hash is cleared in the repository and in its settings copy, and the
                    // saved PIN is removed. This stops unlockViaBiometric from restoring the old
                    // PIN.
                    repository.updatePasswordPinHash(userId, null)
                    repository.savePasswordPinHashToSettings(userId, null)
                    settings.remove("pw_pin_$userId")
                    lock()
                    
                    // lock() has already cleared isUnlocked and the entries, so this copy adds
                    // hasPin = false.
                    _uiState.value = _uiState.value.copy(
                        isUnlocked = false,
                        hasPin = false
                    )
                    onResult(true)
                } else {
                    onResult(false)
                }
            } catch (e: Exception) {
                onResult(false)
            }
        }
    }

    /**
     * These private helpers pass their arguments unchanged to PasswordCryptoUtils.
     */
    private fun hashPin(pin: String): String = PasswordCryptoUtils.hashPin(pin)

    private fun simpleHash(str: String): String = PasswordCryptoUtils.simpleHash(str)

    private fun encryptPassword(plaintext: String, pin: String): String =
        PasswordCryptoUtils.encryptPassword(plaintext, pin)

    private fun decryptPassword(cipher: String, pin: String): String =
        PasswordCryptoUtils.decryptPassword(cipher, pin)
}
