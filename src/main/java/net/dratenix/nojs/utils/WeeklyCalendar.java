/*
 * Renders one week as an HTML table. A header row has seven cells, each with the short English day
 * name and the ISO date. Then comes one row for each hour from fromHour to toHour, labelled HH:00,
 * with seven empty cells. The first day of the week is found with English week rules.
 */
package net.dratenix.nojs.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * One week of a year as an HTML table: a column a day, a row an hour.
 */
public class WeeklyCalendar {

    private static final WeekFields WEEK_FIELDS = WeekFields.of(Locale.ENGLISH);
    private final LocalDate firstDay;

    public WeeklyCalendar(int year, int week) {
        // Starts from 1 January, moves to the given week number, then to day 1 of that week, which
        // can fall in the previous December for week 1.
        this.firstDay = LocalDate.of(year, 1, 1)
                .with(WEEK_FIELDS.weekOfYear(), week)
                .with(WEEK_FIELDS.dayOfWeek(), 1);
    }

    public String printTable(int fromHour, int toHour) {
        StringBuilder b = new StringBuilder();
        b.append("<table class=\"calendar\">\n<tr><th></th>");
        for (int d = 0; d < 7; d++) {
            LocalDate day = firstDay.plusDays(d);
            DayOfWeek dayOfWeek = day.getDayOfWeek();
            b.append("<th>").append(dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).append(" ")
                    .append(day.format(DateTimeFormatter.ISO_LOCAL_DATE)).append("</th>");
        }
        b.append("</tr>\n");
        // toHour is included, so 8 and 18 give eleven hour rows; a fromHour above toHour gives
        // only the header row.
        for (int hour = fromHour; hour <= toHour; hour++) {
            b.append("<tr><td>").append(String.format("%02d:00", hour)).append("</td>");
            for (int d = 0; d < 7; d++) {
                b.append("<td></td>");
            }
            b.append("</tr>\n");
        }
        b.append("</table>\n");
        return b.toString();
    }
}
