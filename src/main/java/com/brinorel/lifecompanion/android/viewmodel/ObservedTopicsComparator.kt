package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionTopic

/** Orders topics by most recent update first. */
internal class ObservedTopicsComparator : Comparator<DiscussionTopic> {
    /**
     * Arguments are swapped to reverse natural order, so the latest update comes first.
     */
    override fun compare(a: DiscussionTopic, b: DiscussionTopic): Int {
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
