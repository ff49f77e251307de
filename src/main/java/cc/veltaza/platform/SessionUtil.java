/*
 * Routes each session operation to a database store or a Redis store, chosen on every call from
 * the configured session storage mode. Callers get a token from create, resolve it back to a user
 * id with getUserId, and drop it with remove. They can also list or drop all of a user's tokens.
 * The mode is read again on each call, so changing it while the program runs sends later calls to
 * the other store without moving sessions that already exist.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.SecureTokenUtil;

import java.util.Set;

public class SessionUtil {
    public static Long getUserId(String token) {
        switch (ProfoundConfiguration.storage.sessions) {
            case DATABASE:
                return SessionUtilDatabase.getUserId(token);
            case REDIS:
                return SessionUtilRedis.getUserId(token);
            default:
                throw new VeltazaException("Unexpected session storage configuration");
        }
    }

    /**
     * A null user id yields a null token and touches neither store.
     */
    public static String create(Long userId) {
        if (userId == null) {
            return null;
        }

        // The token is generated here, before dispatch, so both backends store and key on the same
        // value that the caller receives.
        var token = SecureTokenUtil.generateToken(30);

        switch (ProfoundConfiguration.storage.sessions) {
            case DATABASE:
                SessionUtilDatabase.create(userId, token);
                break;
            case REDIS:
                SessionUtilRedis.create(userId, token);
                break;
        }

        return token;
    }

    public static void remove(String token) {
        if (token == null) {
            return;
        }

        switch (ProfoundConfiguration.storage.sessions) {
            case DATABASE:
                SessionUtilDatabase.remove(token);
                break;
            case REDIS:
                SessionUtilRedis.remove(token);
                break;
        }
    }

    public static void removeAllForUser(Long userId) {
        if (userId == null) {
            return;
        }

        switch (ProfoundConfiguration.storage.sessions) {
            case DATABASE:
                SessionUtilDatabase.removeAllForUser(userId);
                break;
            case REDIS:
                SessionUtilRedis.removeAllForUser(userId);
                break;
        }
    }

    /**
     * A null user id returns null rather than an empty set, so callers must handle both results.
     */
    public static Set<String> getAllForUser(Long userId) {
        if (userId == null) {
            return null;
        }

        switch (ProfoundConfiguration.storage.sessions) {
            case DATABASE:
                return SessionUtilDatabase.getAllForUser(userId);
            case REDIS:
                return SessionUtilRedis.getAllForUser(userId);
            default:
                throw new VeltazaException("Unexpected session storage configuration");
        }
    }
}
