/*
 * Immutable row holder for one user's alert on a symbol; data-class equality compares all fourteen
 * fields.
 */
package com.brinorel.lifecompanion.db

data class DbFmsAlert(
    val id: Long,
    val userId: String,
    val alertTypeId: Long,
    val comparator: Long?,
    val userValue: Double?,
    val parameter1: String?,
    val parameter2: String?,
    val enabled: Long,
    val symbol: String,
    val created: String?,
    val updated: String?,
    val note: String?,
    val direction: Long?,
    val lastUpdated: Long
)
