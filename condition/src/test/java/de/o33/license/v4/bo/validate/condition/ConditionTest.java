/*
 * Unit tests for each license condition, checking isValid just inside and just outside each limit,
 * plus one error text; lambdas implementing IDateTimeUtil supply a fixed today.
 */
package de.o33.license.v4.bo.validate.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.jupiter.api.Test;

import stub.Host;

class ConditionTest {

    @Test
    void serverLicenseIsRefusedWithoutAServerLicense() {
        // With a Host built on a plain log, the server-license condition for key AB-CD fails and
        // must report exactly the asserted message.
        final Condition condition = new StarfaceServerLicenseCondition(new Host(new SimpleLog("test")), "AB-CD");
        assertFalse(condition.isValid());
        assertEquals("This license is not registered for this STARFACE Server License", condition.getError());
    }

    @Test
    void versionMustBeFour() {
        assertTrue(new VersionCondition(4).isValid());
        assertFalse(new VersionCondition(3).isValid());
    }

    @Test
    void licenseExpiresAfterItsLastDay() {
        final LocalDate validUntil = LocalDate.of(2026, 12, 12);
        assertTrue(new ExpiryCondition(() -> validUntil, validUntil).isValid());
        // The first day after validUntil is the first day that fails.
        assertFalse(new ExpiryCondition(() -> validUntil.plusDays(1), validUntil).isValid());
    }

    @Test
    void productNumberMustBeThere() {
        assertTrue(new ProductCondition("o33", "1234").isValid());
        assertFalse(new ProductCondition("o33", null).isValid());
    }

    @Test
    void groupMustFitTheUserLimit() {
        // A null group passes even with a limit of zero, two users fit a limit of two, and two
        // users break a limit of one.
        assertTrue(new MaxUsersCondition(null, 0).isValid());
        assertTrue(new MaxUsersCondition(List.of("a", "b"), 2).isValid());
        assertFalse(new MaxUsersCondition(List.of("a", "b"), 1).isValid());
    }
}
