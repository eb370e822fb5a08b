/*
 * Counts a shared counter down once per second, publishing each remaining value into the settings
 * UI state as lockoutRemaining.
 */
package com.brinorel.lifecompanion.android.viewmodel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Start lockout timer
 */
private suspend fun SettingsViewModel.startLockout(seconds: Ref.IntRef) {
    if (seconds.element <= 0) return
    delay(1000)
    while (seconds.element > 0) {
        seconds.element--
        _uiState.value = _uiState.value.copy(lockoutRemaining = seconds.element)
        // Breaking at zero skips a trailing wait: starting from 3, the UI shows 2, 1, 0 at one,
        // two and three seconds.
        if (seconds.element <= 0) break
        delay(1000)
    }
}
