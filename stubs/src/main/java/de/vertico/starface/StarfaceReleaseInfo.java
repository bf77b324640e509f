// Stand-in for the PBX host: its release, from the host.version setting.
package de.vertico.starface;

public final class StarfaceReleaseInfo {

    private StarfaceReleaseInfo() {
    }

    public static String getVersion() {
        return System.getProperty("host.version", "6.4.3");
    }
}
