/*
 * Prefixes one filter with its group's key, adding a dot only when the filter isn't wrapped in
 * parentheses.
 */
package com.brinorel.lifecompanion.data.repository

class SyncFilterItemTransform(private val group: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence {
        val isLogicalOperator = filter.startsWith("(") && filter.endsWith(
            ")"
        )
        // With key "or", "(a.eq.1,b.eq.2)" becomes "or(a.eq.1,b.eq.2)", while "eq.5" with key "id"
        // becomes "id.eq.5".
        return "${group.first}${if (isLogicalOperator) "" else "."}$filter"
    }
}
