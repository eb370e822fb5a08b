/*
 * Keeps an observable list of country codes. initialize loads it from the local database, or falls
 * back to a fixed seven-entry list and then a network fetch when the local table is empty or
 * unreadable. refreshCountries reads the country_codes table from Supabase, publishes the rows and
 * writes each one to the local database in one transaction, so a later initialize can use them.
 * Every failure is caught, and the flow keeps whatever list it last held. The flow starts empty
 * until initialize runs.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.CountryCode
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository for country codes, cached locally and refreshed from Supabase.
 */
class CountryRepository(
    private val database: LifeCompanionDatabase,
    private val supabase: SupabaseClient
) {
    private val queries = database.appDatabaseQueries

    /**
     * Only this class writes the list; readers see it through the read-only countries flow.
     */
    private val _countries = MutableStateFlow<List<CountryCode>>(emptyList())
    val countries: StateFlow<List<CountryCode>> = _countries.asStateFlow()

    /**
     * Used when the cache yields nothing, and replaced if the remote fetch returns rows.
     */
    private val staticDefaults = listOf(
        CountryCode("US", "United States", "États-Unis", "美国"),
        CountryCode("CN", "China", "Chine", "中国"),
        CountryCode("CA", "Canada", "Canada", "加拿大"),
        CountryCode("FR", "France", "France", "法国"),
        CountryCode("GB", "United Kingdom", "Royaume-Uni", "英国"),
        CountryCode("AU", "Australia", "Australie", "澳大利亚"),
        CountryCode("DE", "Germany", "Allemagne", "德国")
    )

    suspend fun initialize() {
        try {
            // A failed local read counts as an empty cache
            val localCountries = try {
                queries.selectAllCountryCodes().executeAsList().map { 
                    CountryCode(it.code, it.nameEn, it.nameFr, it.nameZh) 
                }
            } catch (e: Exception) {
                emptyList()
            }
            
            // A cache with three rows publishes those three and skips the network, so remote
            // changes arrive only through an explicit refreshCountries call.
            if (localCountries.isNotEmpty()) {
                _countries.value = localCountries
            } else {
                // Defaults are published first so readers have a list while the fetch runs.
                _countries.value = staticDefaults
                refreshCountries()
            }
        } catch (e: Exception) {
            // Use static defaults
            _countries.value = staticDefaults
        }
    }

    suspend fun refreshCountries() {
        try {
            val result = supabase.postgrest["country_codes"]
                .select(Columns.ALL)
                .decodeList<CountryCode>()

            // An empty remote result leaves both the published list and the cache unchanged.
            if (result.isNotEmpty()) {
                // The flow is updated before the write, so a failing transaction still leaves the
                // new list published; that exception is caught below.
                _countries.value = result
                queries.transaction {
                    result.forEach { country ->
                        queries.insertCountryCode(
                            country.code,
                            country.nameEn,
                            country.nameFr,
                            country.nameZh
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Keep current list
        }
    }
}
