// Stand-in for the PBX host: marks a field the host sets before execute.
package de.vertico.starface.module.core.runtime.annotations;

import de.vertico.starface.module.core.model.VariableType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InputVar {

    VariableType type() default VariableType.STRING;

    String[] possibleValues() default {};
}
