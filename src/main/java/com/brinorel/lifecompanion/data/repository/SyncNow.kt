package com.brinorel.lifecompanion.data.repository

/**
 * Manual syncs always request a full sync.
 */
suspend fun SyncManager.syncNow() {
    performGlobalSync("Manual", true)
}
