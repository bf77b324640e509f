// Stand-in for the PBX host: an edit of a module instance, applied by ModuleRegistry.
package de.vertico.starface.module.core.model;

public class ModuleInstanceProject {

    public final ModuleInstance instance;
    public boolean active;

    public ModuleInstanceProject(final ModuleInstance instance) {
        this.instance = instance;
        this.active = !instance.getDisabled();
    }
}
