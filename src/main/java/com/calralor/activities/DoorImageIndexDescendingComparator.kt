/*
 * Orders door image entries by index from highest to lowest, casting both items to
 * DoorImageDetails.
 */
package com.calralor.activities

import com.calralor.model.DoorSettingMeta.DoorImageDetails

import java.util.Comparator

class DoorImageIndexDescendingComparator<T> : Comparator<T> {
    final override fun compare(o1: T, o2: T) = compareValues(
        (o2 as DoorImageDetails).index,
        (o1 as DoorImageDetails).index
    )

}
