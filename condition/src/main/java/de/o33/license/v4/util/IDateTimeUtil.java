package de.o33.license.v4.util;

import java.time.LocalDate;

/**
 * Tells the license check what day it is.
 */
public interface IDateTimeUtil {

    /**
     * A single method, so tests can pass a lambda that returns a fixed day.
     */
    LocalDate today();
}
