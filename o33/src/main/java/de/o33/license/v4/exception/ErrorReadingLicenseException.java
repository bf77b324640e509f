package de.o33.license.v4.exception;

/**
 * The license file could not be read.
 */
public class ErrorReadingLicenseException extends Exception {

    /**
     * Carries no path or cause; the message is always the same.
     */
    public ErrorReadingLicenseException() {
        super("The license file could not be read");
    }
}
