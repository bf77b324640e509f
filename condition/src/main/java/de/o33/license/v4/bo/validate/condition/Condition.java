package de.o33.license.v4.bo.validate.condition;

/**
 * One rule a license must meet.
 */
public interface Condition {

    /**
     * True when the license meets this rule; getError only explains the false case.
     */
    boolean isValid();

    /** Says in one line why the rule failed. */
    String getError();
}
