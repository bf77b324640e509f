// Stand-in for the PBX host's license manager: it always refuses, this PBX has no server license.
package de.starface.license.manager;

import de.starface.license.manager.jpa.v3.License;

public class LicenseComponent {

    public License getServerLicense() {
        return null;
    }
}
