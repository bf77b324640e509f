// Stand-in for the PBX host: a module instance, enabled or disabled.
package de.vertico.starface.module.core.model;

public class ModuleInstance {

    private final String id;
    private boolean disabled;

    public ModuleInstance(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }
}
