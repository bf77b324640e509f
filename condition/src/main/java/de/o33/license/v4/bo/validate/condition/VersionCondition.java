package de.o33.license.v4.bo.validate.condition;

/**
 * The license must be made for version 4 of the license library.
 */
public class VersionCondition implements Condition {

    public static final int VERSION = 4;

    private final int version;

    public VersionCondition(int version) {
        this.version = version;
    }

    @Override
    public boolean isValid() {
        // Only an exact match passes, so both 3 and 5 fail.
        return this.version == VERSION;
    }

    @Override
    public String getError() {
        return "This license is of version " + this.version + ", not " + VERSION;
    }
}
