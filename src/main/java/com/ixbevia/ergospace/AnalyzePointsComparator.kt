/*
 * Orders boxes by descending x-z area, (mxx-mnx)*(mxz-mnz), because b is compared before a.
 */
package com.ixbevia.ergospace

import kotlin.comparisons.compareValues

class AnalyzePointsComparator : Comparator<AnalyzePointsBox> {
    override fun compare(a: AnalyzePointsBox, b: AnalyzePointsBox): Int {
        return compareValues(((b.mxx - b.mnx) * (b.mxz - b.mnz)), ((a.mxx - a.mnx) * (a.mxz - a.mnz)))
    }
}
