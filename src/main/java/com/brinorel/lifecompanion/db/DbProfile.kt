/*
 * Immutable profile row; only fullName, nickname, email and avatarUrl may be null.
 */
package com.brinorel.lifecompanion.db

data class DbProfile(
    val id: String,
    val fullName: String?,
    val nickname: String?,
    val email: String?,
    val avatarUrl: String?,
    val language: String,
    val defaultCurrency: String,
    val holidayCountries: String,
)
