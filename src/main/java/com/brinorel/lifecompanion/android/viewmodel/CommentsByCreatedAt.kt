/*
 * Orders discussion comments newest first: createdAt is compared with operands swapped, so later
 * timestamps sort earlier and null ones last.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionComment
import kotlin.comparisons.compareValues

class CommentsByCreatedAt : Comparator<DiscussionComment> {
    override fun compare(a: DiscussionComment, b: DiscussionComment): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
