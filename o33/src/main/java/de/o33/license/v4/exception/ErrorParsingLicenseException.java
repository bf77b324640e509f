package de.o33.license.v4.exception;

/**
 * The signed license text lacks a value or holds a malformed one.
 */
public class ErrorParsingLicenseException extends Exception {

    /**
     * The cause is dropped; only this fixed message is kept.
     */
    public ErrorParsingLicenseException() {
        super("The license could not be parsed");
    }
}
