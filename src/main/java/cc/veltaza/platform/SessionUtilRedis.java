/*
 * Keeps sessions in Redis under three structures: a per-token key holding the user id with a TTL,
 * a global sorted set named sessions holding all tokens, and a users:sessions sorted set scored by
 * the owner's user id. Lookups read the per-token key and push its expiry forward, while per-user
 * queries read users:sessions by score. Creating or removing one token changes all three
 * structures inside a single MULTI/EXEC transaction, so they are applied together.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.RedisUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

class SessionUtilRedis {
    private static final Integer TTL_SECONDS = 2592000; // 30 days

    // Retries the lookup once if the first attempt fails.
    static Long getUserId(String token) {
        try {
            return getUserIdInternal(token);
        } catch (Exception e) {
            // If the second attempt also fails, its exception reaches the caller.
            return getUserIdInternal(token);
        }
    }

    static Long getUserIdInternal(String token) {
        return RedisUtil.execute(new RedisUtil.WithJedis<Long>() {
            @Override
            public Long process(Jedis jedis) {
                String userString = jedis.get("sessions:active:" + StringUtils.trim(token));
                // A missing or expired key makes get return null, and isNumeric(null) is false, so
                // unknown tokens give null.
                if (!StringUtils.isNumeric(userString)) {
                    return null;
                }

                // Each successful lookup resets the TTL, so a session expires only after that span
                // passes without a lookup.
                jedis.expire("sessions:active:" + StringUtils.trim(token), TTL_SECONDS);

                return NumberUtils.createLong(userString);
            }
        });
    }

    static void create(Long userId, String token) {
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                try (Transaction t = jedis.multi()) {
                    t.setex("sessions:active:" + token, TTL_SECONDS, userId.toString()); // Save active value for lookups and set TTL
                    t.zadd("sessions", Double.MAX_VALUE, token); // Add every session to a sorted set
                    t.zadd("users:sessions", userId.longValue(), token); // Mark this session for the user
                    t.exec();
                }
            }
        });
    }

    static void remove(final String token) {
        if (token == null) {
            return;
        }

        // The token is trimmed once, so all three deletions target the same key form.
        final String trimmed = StringUtils.trim(token);

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                try (Transaction t = jedis.multi()) {
                    t.zrem("sessions", trimmed);
                    t.del("sessions:active:" + trimmed);
                    t.zrem("users:sessions", trimmed);
                    t.exec();
                }
            }
        });
    }

    /**
     * userId must be non-null; the SessionUtil dispatcher filters out null before it calls this
     * method.
     */
    static void removeAllForUser(final Long userId) {
        var sessions = RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {
            @Override
            public Set<String> process(Jedis jedis) {
                // A score range from the id to itself selects only that user's tokens: tokens A
                // and B created for user 42 both carry score 42, so the range 42..42 returns {A,
                // B}.
                return jedis.zrangeByScore("users:sessions", userId.longValue(), userId.longValue());
            }
        });

        for (String session : sessions) {
            // Removal goes back through SessionUtil, so each token is removed from whichever store
            // is configured at that moment.
            SessionUtil.remove(session);
        }
    }

    static Set<String> getAllForUser(final Long userId) {
        if (userId == null) {
            return null;
        }

        return RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {
            @Override
            public Set<String> process(Jedis jedis) {
                return jedis.zrangeByScore("users:sessions", userId.longValue(), userId.longValue());
            }
        });
    }
}
