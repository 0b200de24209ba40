/*
 * Sort orders that the comparators in this package read to decide whether to negate their result.
 */
package net.dratenix.nojs.pages.sorting;

/**
 * Sorting Direction
 *
 */
public enum Direction {
    NONE,
    ASCENDING,
    DESCENDING
}
