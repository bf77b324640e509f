package de.o33.license.v4.bo.validate.condition;

import java.util.List;

/**
 * The group handed in, if any, must not have more users than the license allows.
 */
public class MaxUsersCondition implements Condition {

    private final List<String> groupLoginIds;
    private final int maxAllowedUsers;

    public MaxUsersCondition(List<String> groupLoginIds, int maxAllowedUsers) {
        this.groupLoginIds = groupLoginIds;
        this.maxAllowedUsers = maxAllowedUsers;
    }

    @Override
    public boolean isValid() {
        // A null list means no group was handed in and always passes; with a limit of 2, two users
        // pass and three fail.
        return this.groupLoginIds == null || this.groupLoginIds.size() <= this.maxAllowedUsers;
    }

    @Override
    public String getError() {
        return "This license allows only " + this.maxAllowedUsers + " users";
    }
}
