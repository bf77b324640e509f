/*
 * Gives today's date from the system clock in the default time zone, through one shared instance
 * that the private constructor keeps single.
 */
package de.o33.license.v4.util;

import java.time.LocalDate;

/**
 * Today's date from the system clock.
 */
public final class DateTimeUtil implements IDateTimeUtil {

    private static final DateTimeUtil INSTANCE = new DateTimeUtil();

    private DateTimeUtil() {
    }

    public static DateTimeUtil getInstance() {
        return INSTANCE;
    }

    @Override
    public LocalDate today() {
        return LocalDate.now();
    }
}
