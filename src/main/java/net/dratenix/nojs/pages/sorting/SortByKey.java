/*
 * Orders IDto records by a numeric value stored under a chosen key, ascending unless DESCENDING is
 * given.
 */
package net.dratenix.nojs.pages.sorting;

import java.util.Comparator;

import net.dratenix.shape.data.api.IDto;

/**
 * Sort By Key
 */
public class SortByKey implements Comparator<IDto> {

    private final String key;
    private Direction direction = Direction.ASCENDING;

    public SortByKey(String key) {
        this.key = key;
    }

    public SortByKey(String key, Direction direction) {
        this.key = key;
        this.direction = direction;
    }

    public int compare(IDto a, IDto b) {

        // Each value's string form is parsed as a long, and the difference is narrowed to int so
        // its sign gives the order; for example, 5 and 9 give -4, so a sorts first.
        long aValue = Long.valueOf(a.get(key).toString());
        long bValue = Long.valueOf(b.get(key).toString());

        Long delta = aValue-bValue;
        int i = delta.intValue();

        // Only DESCENDING negates, so NONE sorts ascending here.
        return (direction == Direction.DESCENDING)? -i:i;
    }
}
