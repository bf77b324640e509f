package de.o33.license.v4.exception;

/**
 * The vendor's public key is missing or unreadable.
 */
public class InvalidPublicKeyException extends Exception {

    /**
     * Covers both a missing key resource and one that fails parsing.
     */
    public InvalidPublicKeyException() {
        super("The public key to check the license is missing or invalid");
    }
}
