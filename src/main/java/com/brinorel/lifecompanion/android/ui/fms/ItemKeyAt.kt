package com.brinorel.lifecompanion.android.ui.fms

/** Key provider for lazy list items, mapping an index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws; keys should be unique per item.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
