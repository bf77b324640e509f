// Stand-in for the PBX host: there is no Asterisk here, so it only logs what it was asked to do.
package de.starface.bo.callhandling.actions;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.logging.Log;

public class ModuleBusinessObject {

    private final Log log;

    public ModuleBusinessObject(final Log log) {
        this.log = log;
    }

    public void executeAsteriskApplicationCommand(final UUID callLegId, final String application, final String[] parameters) {
        log.info("Asterisk application " + application + " " + Arrays.toString(parameters) + " on channel " + callLegId);
    }
}
