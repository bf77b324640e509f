// Stand-in for the PBX host: there is no Asterisk here, so it only logs what it was asked to do.
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;

public class StopBackgroundPlayback {

    public void execute(final IAGIRuntimeEnvironment context) {
        context.getLog().info("Stop background playback on channel " + context.getModelCall().getCaller().getCallLegId());
    }
}
