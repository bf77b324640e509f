// Stand-in for the PBX host: the module instances, kept in memory.
package de.vertico.starface.module.core;

import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;

import java.util.Map;

import org.apache.commons.logging.Log;

public class ModuleRegistry {

    private final Map<String, ModuleInstance> instances;
    private final Log log;

    public ModuleRegistry(final Log log, final ModuleInstance instance) {
        this.log = log;
        this.instances = Map.of(instance.getId(), instance);
    }

    public ModuleInstanceProject getInstance4Edit(final String id) {
        return new ModuleInstanceProject(instances.get(id));
    }

    public void activateModuleInstance(final ModuleInstanceProject project, final boolean active) {
        project.active = active;
    }

    public void updateModuleInstance(final ModuleInstanceProject project) {
        project.instance.setDisabled(!project.active);
        log.info("Module instance " + project.instance.getId() + (project.active ? " activated" : " deactivated"));
    }
}
