/*
 * Plain holder of two identifiers with a getter and setter each; both start null and nothing here
 * checks or links them.
 */
package com.veltera.im.screen;

/**
 * A thread record of {@link UserDao}: the account and the counterpart within it.
 */
public class User {
    private String accountId;
    private String otherId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getOtherId() {
        return otherId;
    }

    public void setOtherId(String otherId) {
        this.otherId = otherId;
    }
}
