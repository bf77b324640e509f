// Stand-in for the PBX host: runs a script file as root (the host here runs as root).
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

public class ExecuteAsRoot extends Execute4 {

    public String commandFile;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception {
        run(commandFile);
    }
}
