/*
 * Adapts a key function of index and item into a lookup that takes only the index.
 */
package com.example.f64

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
