package de.o33.license.v4.bo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes license values for the callboard.
 */
public class CallboardLicenseStringBO {

    /**
     * @return Base64 of the number's decimal text
     */
    public String getMaxAllowedUsersAsEncodedString(int maxAllowedUsers) {
        // For example 25 becomes the text "25", encoded as MjU=.
        return Base64.getEncoder().encodeToString(String.valueOf(maxAllowedUsers).getBytes(StandardCharsets.US_ASCII));
    }
}
