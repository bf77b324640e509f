package de.o33.license.v4.exception;

/**
 * The license's signature does not match.
 */
public class TamperedLicenseException extends Exception {

    /**
     * Also thrown for malformed messages, not only for a signature mismatch.
     */
    public TamperedLicenseException() {
        super("The license file has been tampered with");
    }
}
