package com.wireguard.android.databinding

/**
 * A list kept sorted by each element's key, so a key is found by binary search. Adding an element
 * whose key is already present throws.
 */
class ObservableSortedKeyedArrayList<K : Comparable<K>, E>(private val keyOf: (E) -> K) : ArrayList<E>() {

    /** The element's index, or a negative value when no element has this key. */
    fun indexOfKey(key: K): Int = binarySearch { keyOf(it).compareTo(key) }

    operator fun get(key: K): E? = indexOfKey(key).let { if (it >= 0) this[it] else null }

    override fun add(element: E): Boolean {
        val index = indexOfKey(keyOf(element))
        require(index < 0) { "Duplicate key: ${keyOf(element)}" }
        super.add(-index - 1, element)
        return true
    }
}
