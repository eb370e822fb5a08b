/*
 * Orders discussion topics by updatedAt, largest first; equal values compare as 0, so a stable
 * sort keeps their existing order.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionTopic
import kotlin.comparisons.compareValues

class RefreshedTopicsComparator : Comparator<DiscussionTopic> {
    override fun compare(a: DiscussionTopic, b: DiscussionTopic): Int {
        // The arguments are swapped, so the newest updatedAt sorts first.
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
