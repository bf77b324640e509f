package de.o33.license.v4.exception;

/**
 * The license server could not be reached or did not answer 2xx.
 */
public class FetchLicenseException extends Exception {

    /**
     * Thrown before the answer is checked, leaving the license file unchanged.
     */
    public FetchLicenseException() {
        super("The updated license could not be fetched");
    }
}
