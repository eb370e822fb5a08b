package com.brinorel.lifecompanion.data.repository

import kotlinx.coroutines.delay

/**
 * Resets the sync status to IDLE after a 3-second delay, but only if the
 * current status is still SUCCESS.
 */
private suspend fun resetSyncStatusAfterDelay() {
    delay(3000)
    // A status changed during the delay is left untouched.
    if (SyncManager._syncStatus.value == SyncManagerState.SUCCESS) {
        SyncManager._syncStatus.value = SyncManagerState.IDLE
    }
}
