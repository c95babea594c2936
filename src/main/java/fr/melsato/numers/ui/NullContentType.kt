package fr.melsato.numers.ui

/**
 * Content type selector that always returns null for every item, whatever it is.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
