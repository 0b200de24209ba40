/*
 * Orders IDto records by the string form of the value under a key, using String.compareTo's
 * lexicographic order.
 */
package net.dratenix.nojs.pages.sorting;

import java.util.Comparator;

import net.dratenix.shape.data.api.IDto;

/**
 * Sort String By Key
 */
public class SortStringByKey implements Comparator<IDto> {

    private final String key;
    private Direction direction = Direction.ASCENDING;

    public SortStringByKey(String key) {
        this.key = key;
    }

    public SortStringByKey(String key, Direction direction) {
        this.key = key;
        this.direction = direction;
    }

    public int compare(IDto a, IDto b) {

        String aValue = a.get(key).toString();
        String bValue = b.get(key).toString();

        // Only ASCENDING keeps the natural order, while DESCENDING and NONE both negate it; for
        // example, "10" sorts before "9" ascending because '1' < '9'.
        return (direction == Direction.ASCENDING)? aValue.compareTo(bValue) : -aValue.compareTo(bValue);
    }
}
