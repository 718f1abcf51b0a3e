/*
 * Sorts items largest first by unrotated w*d area, ignoring rot and h.
 */
package com.ixbevia.ergospace

class MakeLayoutComparator : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int {
        return compareValues(b.w * b.d, a.w * a.d)
    }
}
