package com.brinorel.lifecompanion.android.ui.fms

/** Content type provider for lazy list items, mapping an index to the content type of the item at that index. */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null result means no specific content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
