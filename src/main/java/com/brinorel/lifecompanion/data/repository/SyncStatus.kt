/*
 * Marks whether a row matches the server or awaits upload or deletion.
 */
package com.brinorel.lifecompanion.data.repository

enum class SyncStatus {
    SYNCED,
    PENDING_UPDATE,
    PENDING_DELETE
}
