/*
 * Checks the license date against today's date, which comes from the injected IDateTimeUtil so
 * tests can fix the day; getError puts validUntil into the message.
 */
package de.o33.license.v4.bo.validate.condition;

import de.o33.license.v4.util.IDateTimeUtil;

import java.time.LocalDate;

/**
 * The license is valid up to and including its validUntil date.
 */
public class ExpiryCondition implements Condition {

    private final IDateTimeUtil dateTimeUtil;
    private final LocalDate validUntil;

    public ExpiryCondition(IDateTimeUtil dateTimeUtil, LocalDate validUntil) {
        this.dateTimeUtil = dateTimeUtil;
        this.validUntil = validUntil;
    }

    @Override
    public boolean isValid() {
        // Negating isAfter lets the last day itself pass: with validUntil on day D, today D gives
        // true and D plus one gives false.
        return !this.dateTimeUtil.today().isAfter(this.validUntil);
    }

    @Override
    public String getError() {
        return "This license expired on " + this.validUntil;
    }
}
