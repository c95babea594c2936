package fr.melsato.numers.ui

/**
 * Key selector that always returns null for every item, whatever it is.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
