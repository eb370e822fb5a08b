/*
 * Joins a group's filters with commas, each prefixed by the key: ("id", ["eq.1","gt.2"]) gives
 * "id.eq.1,id.gt.2".
 */
package com.brinorel.lifecompanion.data.repository

class SyncFilterGroupTransform : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(it: Pair<String, List<String>>) =
        it.second.joinToString(separator = ",", transform = SyncFilterItemTransform(it))
}
