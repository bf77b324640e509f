package de.o33.license.v4.exception;

/**
 * No license file is set or found.
 */
public class MissingLicenseFileException extends Exception {

    /**
     * Determine4Test expects this exact text in the logged error line.
     */
    public MissingLicenseFileException() {
        super("The license file is missing");
    }
}
