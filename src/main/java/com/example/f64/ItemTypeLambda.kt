/*
 * Maps an item index to its content type for index-based list callers.
 */
package com.example.f64

// Content type of each item; always null
class ItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The list lookup still throws for out-of-range indices, even though the result never depends
     * on the item.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { _ -> null }
}
