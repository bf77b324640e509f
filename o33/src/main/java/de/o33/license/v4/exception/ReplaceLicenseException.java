package de.o33.license.v4.exception;

/**
 * The updated license could not be written over the license file.
 */
public class ReplaceLicenseException extends Exception {

    /**
     * Thrown after a successful fetch, when writing the file fails.
     */
    public ReplaceLicenseException() {
        super("The license file could not be replaced");
    }
}
