/*
 * Orders door image entries by ascending order value, casting both compared items to
 * DoorImageDetails.
 */
package com.calralor.activities

import com.calralor.model.DoorSettingMeta.DoorImageDetails

import java.util.Comparator

class DoorImageOrderComparator<T> : Comparator<T> {
    final override fun compare(o1: T, o2: T) = compareValues(
        (o1 as DoorImageDetails).order,
        (o2 as DoorImageDetails).order
    )

}
