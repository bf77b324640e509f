package de.o33.license.v4.dto;

import java.time.LocalDate;

/**
 * The values of a verified license file and the file's path.
 */
public record LicenseDTO(String path, String serverLicenseKey, int version, LocalDate validUntil,
                         int maxAllowedUsers, String productNumberVarName, String productNumber) {
}
