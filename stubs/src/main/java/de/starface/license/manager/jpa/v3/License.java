// Stand-in for the PBX host: a server license, which the stand-in license manager never has.
package de.starface.license.manager.jpa.v3;

public interface License {

    String getLicenseKey();

    String getProductName();
}
