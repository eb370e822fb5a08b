package com.brinorel.lifecompanion.utils

/**
 * Only the activity counts are refreshed. The repositories are not touched here.
 */
actual suspend fun SupabaseConfig.initRepositoriesRefresh() { refreshActivityCounts() }
