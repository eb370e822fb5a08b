package com.brinorel.lifecompanion.android.ui.fms

/** Content-type provider for lazy list items that always yields no content type. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
