package de.o33.license.v4.exception;

/**
 * The license file is not an ASCII-armored OpenPGP message.
 */
public class FileIsNotPGPException extends Exception {

    /**
     * Thrown when the text lacks the "-----BEGIN PGP " prefix.
     */
    public FileIsNotPGPException() {
        super("The license file is not a PGP file");
    }
}
