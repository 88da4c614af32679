/*
 * Declares storage operations for User records keyed by an account id and an other-party id, plus
 * a query of every record for one account.
 */
package com.veltera.im.screen;

import java.util.List;

public interface UserDao {
    void insertThread(User user);
    List<User> queryThread(String accountId, String otherId);
    List<User> queryThreadAll(String accountId);
    void deleteThread(String accountId, String otherId);
    void updateThread(String accountId, String otherId);
    boolean isExists(String accountId, String otherId);

}
