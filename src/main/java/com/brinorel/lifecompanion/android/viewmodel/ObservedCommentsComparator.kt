/*
 * Sorts comments by createdAt in reverse. A null timestamp counts as the smallest, so it ends up
 * last.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionComment

/** Orders comments newest first. */
internal class ObservedCommentsComparator : Comparator<DiscussionComment> {
    override fun compare(a: DiscussionComment, b: DiscussionComment): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
