/*
 * Orders sub-genre tags by the first order entry each contains, ignoring case; tags matching
 * nothing get -1 and sort first.
 */
package com.raltaro.radio

class SubGenreOrderComparator(
    private val order: List<String>
) : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        val indexA = order.indexOfFirst { a.contains(it, ignoreCase = true) }
        val indexB = order.indexOfFirst { b.contains(it, ignoreCase = true) }

        return compareValues(indexA, indexB)
    }
}
