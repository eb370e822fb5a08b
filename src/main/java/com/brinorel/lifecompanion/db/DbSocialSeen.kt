/*
 * Immutable pair of an id and its lastSeenAt Long value.
 */
package com.brinorel.lifecompanion.db

data class DbSocialSeen(
    val id: String,
    val lastSeenAt: Long,
)
