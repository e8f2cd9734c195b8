/*
 * Orders horse indices by the finish times stored at those indices in a shared snapshot list.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.Comparator

import kotlin.comparisons.compareValues

class HorseFinishedTimeComparator(
    private val horseFinishedTimes: SnapshotStateList<Long>
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // Smaller times sort first, so a horse at time 5 comes before one at 9.
        return compareValues(horseFinishedTimes[a], horseFinishedTimes[b])
    }
}
