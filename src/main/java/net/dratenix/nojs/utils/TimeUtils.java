package net.dratenix.nojs.utils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Locale;

import net.dratenix.nojs.AppContext;

/**
 * Business days are written yyyy-MM-dd in the JVM zone, as AppContext.formatInstant writes them.
 */
public class TimeUtils {

    private TimeUtils() {}

    public static String epochString() {
        return AppContext.epochString();
    }

    public static String formatInstant(Instant instant) {
        return AppContext.formatInstant(instant);
    }

    public static String bizDate(Instant instant) {
        return formatInstant(instant);
    }

    /**
     * The day of a time written as milliseconds since the epoch.
     */
    public static String bizDate(String epochMillis) {
        // A string that is not a whole number throws NumberFormatException.
        return bizDate(Instant.ofEpochMilli(Long.parseLong(epochMillis)));
    }

    /**
     * The day of a Cassandra timestamp as the driver prints it, e.g. 2023-11-14 22:13:20.0.
     */
    public static String bizDateFromCassandraUtc(String timestamp) {
        // Timestamp.valueOf reads the text as local time of the JVM zone and throws
        // IllegalArgumentException on any other layout.
        return bizDate(Timestamp.valueOf(timestamp).toInstant());
    }

    public static String bizPrevDay() {
        // Exactly 24 hours back, then taken as a day in the JVM zone.
        return bizDate(Instant.now().minus(1, ChronoUnit.DAYS));
    }

    public static int currentYear() {
        return LocalDate.now().getYear();
    }

    public static int currentWeek(Locale locale) {
        // The locale sets the first day of the week and which week counts as week 1, so the number
        // can differ between locales.
        return LocalDate.now().get(WeekFields.of(locale).weekOfYear());
    }
}
