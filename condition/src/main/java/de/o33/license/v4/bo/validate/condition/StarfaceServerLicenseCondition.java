/*
 * Checks that the PBX's registered server license key matches a configured key, comparing with
 * hyphens removed and case ignored. The license component is fetched from the runtime provider,
 * and a missing component or server license fails the check. getError reports the message set by
 * the latest isValid call, so call isValid first.
 */
package de.o33.license.v4.bo.validate.condition;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.jpa.v3.License;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

public class StarfaceServerLicenseCondition implements Condition {

    private final String serverLicenseKey;
    private final IRuntimeEnvironment context;

    private String error = "This license is not registered for this STARFACE Server License";

    public StarfaceServerLicenseCondition(IRuntimeEnvironment context, String serverLicenseKey) {
        this.context = context;
        this.serverLicenseKey = serverLicenseKey;
    }

    @Override
    public boolean isValid() {
        try {
            LicenseComponent licenseComponent = context.provider().fetch(LicenseComponent.class);
            if (licenseComponent == null)
                return false;

            License serverLicense = licenseComponent.getServerLicense();
            if (serverLicense == null)
                return false;

            // For example, "AB-12-cd" matches "ab12CD".
            return serverLicense.getLicenseKey().replaceAll("-", "")
                    .equalsIgnoreCase(this.serverLicenseKey.replaceAll("-", ""));
        } catch (Exception ex) {
            // The message stays replaced even if a later call succeeds.
            this.error = "This STARFACE PBX is not licensed";
            return false;
        }
    }

    @Override
    public String getError() {
        return this.error;
    }
}
