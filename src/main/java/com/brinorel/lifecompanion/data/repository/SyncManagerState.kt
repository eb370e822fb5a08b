/*
 * Lists the four states a sync manager can report, including offline.
 */
package com.brinorel.lifecompanion.data.repository

enum class SyncManagerState {
    IDLE, SYNCING, SUCCESS, OFFLINE
}
