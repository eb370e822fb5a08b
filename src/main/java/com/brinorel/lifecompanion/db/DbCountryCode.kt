package com.brinorel.lifecompanion.db

/** Country code with its names in English, French and Chinese. */
data class DbCountryCode(
    val code: String,
    val nameEn: String,
    val nameFr: String?,
    val nameZh: String?,
)
