/*
 * Declares the fields any record needs to sync: id, timestamp, status and owner.
 */
package com.brinorel.lifecompanion.data.repository

interface Syncable {
    val id: String
    val updatedAt: Long
    val syncStatus: String
    val userId: String
}
