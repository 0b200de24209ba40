/*
 * Orders IDto records by their numeric "pubdate" value, sorting ascending unless DESCENDING is
 * passed to the constructor.
 */
package net.dratenix.nojs.pages.sorting;

import java.util.Comparator;

import net.dratenix.shape.data.api.IDto;

import org.apache.log4j.Logger;

/**
 * Sort Pub Date
 */
public class SortByPubDateDto implements Comparator<IDto> {
    private static Logger log = Logger.getLogger("SortByPubDateDto");

    private Direction direction = Direction.ASCENDING;

    public SortByPubDateDto(Direction d) {
        this.direction = d;
    }

    public SortByPubDateDto(){}

    public int compare(IDto a, IDto b) {

        // Integer division by 1000 drops the last three digits, so 1500 and 1999 both become 1 and
        // compare as equal.
        long aValue = Long.valueOf(a.get("pubdate").toString()) / 1000;
        long bValue = Long.valueOf(b.get("pubdate").toString()) / 1000;

        Long delta = aValue-bValue;
        // The long difference is narrowed to int, and only its sign matters for the result.
        int i = delta.intValue();
        return (direction == Direction.DESCENDING)? -i:i;
    }
}
