/*
 * Orders raw Hashtable rows by their "pubdate" entry, parsed as a long and divided by 1000,
 * ascending unless DESCENDING is given.
 */
package net.dratenix.nojs.pages.sorting;

import java.util.Comparator;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class SortByPubDateHash implements Comparator<Hashtable> {

    private static Logger log = Logger.getLogger("ItemPage");

    private Direction direction = Direction.ASCENDING;

    public SortByPubDateHash(Direction d) {
        this.direction = d;
    }

    public SortByPubDateHash(){}

    public int compare(Hashtable a, Hashtable b) {

        long aValue = Long.valueOf(a.get("pubdate").toString()) / 1000;
        long bValue = Long.valueOf(b.get("pubdate").toString()) / 1000;

        // The sign of the difference decides the order; for example, 3 minus 7 gives -4, so a
        // sorts first when ascending.
        Long delta = aValue-bValue;
        int i = delta.intValue();

        return (direction == Direction.DESCENDING)? -i:i;
    }
}
