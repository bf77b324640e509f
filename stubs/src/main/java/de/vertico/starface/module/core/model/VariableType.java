// Stand-in for the PBX host: the types of module variables.
package de.vertico.starface.module.core.model;

public enum VariableType {
    STRING, NUMBER, BOOLEAN, LIST, FILE_RESOURCE
}
