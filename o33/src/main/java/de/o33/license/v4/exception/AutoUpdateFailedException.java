package de.o33.license.v4.exception;

/**
 * The license server answered with no armored PGP message.
 */
public class AutoUpdateFailedException extends Exception {

    /**
     * Thrown before the license file is written, so it stays unchanged.
     */
    public AutoUpdateFailedException() {
        super("The automatic license update failed");
    }
}
