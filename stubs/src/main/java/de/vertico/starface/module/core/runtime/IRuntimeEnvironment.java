// Stand-in for the PBX host: what the host hands a module function when it runs it.
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.ModuleInstance;

import java.io.File;

import org.apache.commons.logging.Log;

public interface IRuntimeEnvironment {

    Provider provider();

    Log getLog();

    /** The file of that name in the resource folder, or null. */
    File findResourceFile(String name);

    InvocationInfo getInvocationInfo();

    /** Hands out the host's components by their class. */
    interface Provider {
        <T> T fetch(Class<T> type);
    }

    interface InvocationInfo {
        ModuleInstance getModuleInstance();
    }
}
