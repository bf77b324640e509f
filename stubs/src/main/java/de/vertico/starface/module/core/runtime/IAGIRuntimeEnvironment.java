// Stand-in for the PBX host: the runtime environment of a function run on a call.
package de.vertico.starface.module.core.runtime;

import java.util.UUID;

public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {

    /** The active call, or null. */
    ModelCall getModelCall();

    interface ModelCall {
        Caller getCaller();
    }

    interface Caller {
        UUID getCallLegId();
    }
}
