/*
 * Orders IDto records by a "pubdate" string read as a date-time with milliseconds, comparing their
 * epoch millisecond values. DESCENDING reverses the order, and any other direction sorts oldest
 * first.
 */
package net.dratenix.nojs.pages.sorting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import net.dratenix.shape.data.api.IDto;

import org.apache.log4j.Logger;

/**
 * Sort By Timestamp
 */
public class SortByTimestamp implements Comparator<IDto> {
    private static Logger log = Logger.getLogger("SortByPubDateDto");

    private Direction direction = Direction.ASCENDING;

    public SortByTimestamp(Direction d) {
        this.direction = d;
    }

    public SortByTimestamp(){}


    /**
     * A new SimpleDateFormat is built on each call, because that class keeps parse state and must
     * not be shared across threads. Text that does not match the pattern prints a stack trace and
     * yields null.
     */
    private Date parseTimestamp(String str) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            return sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int compare(IDto a, IDto b) {

        long aValue = parseTimestamp(a.get("pubdate").toString()).getTime();
        long bValue = parseTimestamp(b.get("pubdate").toString()).getTime();

        // Long.compare gives -1, 0 or 1 straight from the two millisecond values, with no
        // subtraction.
        int i = Long.compare(aValue, bValue);
        return (direction == Direction.DESCENDING)? -i:i;
    }
}
