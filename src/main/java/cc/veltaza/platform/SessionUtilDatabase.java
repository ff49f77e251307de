/*
 * Stores sessions as rows of the profound_session table, each pairing a user_key with a token, one
 * row per created session. Writes run through DatabaseUtil.transaction and reads through
 * DatabaseUtil.get, each passing a JDBI Handle into a callback. Lookups by token and by user query
 * the same table from opposite columns.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.DatabaseUtil;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Handle;

class SessionUtilDatabase {
    static Long getUserId(String token) {
        return DatabaseUtil.get(new DatabaseUtil.ItemReturn<>() {
            @Override
            public Long process(Handle h) {
                // findFirst takes the first matching row, and orElse turns an unknown token into
                // null rather than an exception.
                return h.createQuery("SELECT user_key FROM profound_session WHERE token = :token")
                        .bind("token", token)
                        .mapTo(Long.class)
                        .findFirst()
                        .orElse(null);
            }
        });
    }

    static void create(Long userId, String token) {
        DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
            @Override
            public void process(Handle h) {
                h.execute("INSERT INTO profound_session(user_key, token) VALUES (?, ?)", userId, token);
            }
        });
    }

    static void remove(String token) {
        DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
            @Override
            public void process(Handle h) {
                // The token is trimmed before matching, so " abc" deletes the row stored as "abc",
                // while create stores the token unchanged.
                h.execute("DELETE FROM profound_session WHERE token = ?", StringUtils.trim(token));
            }
        });
    }

    public static Set<String> getAllForUser(Long userKey) {
        return DatabaseUtil.get(new DatabaseUtil.ItemReturn<>() {
            @Override
            public Set<String> process(Handle h) {
                // Collecting into a Set drops duplicate tokens, and a user with no rows gets an
                // empty set, not null.
                return h.createQuery("SELECT token FROM profound_session WHERE user_key = :user_key")
                        .bind("user_key", userKey)
                        .mapTo(String.class)
                        .collect(Collectors.toSet());
            }
        });
    }

    public static void removeAllForUser(Long userKey) {
        DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
            @Override
            public void process(Handle h) {
                // Deletes every row of the user in one statement; when no rows match, nothing
                // changes and no error is raised.
                h.execute("DELETE FROM profound_session WHERE user_key = ?", userKey);
            }
        });
    }
}
