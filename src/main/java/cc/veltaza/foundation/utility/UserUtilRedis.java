/*
 * Stores user accounts in Redis and reads them back. Each user is a hash at users:<id>, with the
 * id drawn from the users:sequence counter. The sorted sets users:email, users:facebook,
 * users:google, users:twitter and users:linkedin map an external identifier (member) to a user id
 * (score). The users sorted set scores each id by a millisecond timestamp. Roles are kept twice,
 * as users:<id>:roles and users:roles:<role>, so both directions of lookup take a single set read.
 * add creates these records and remove deletes them, while the getters resolve an email or
 * provider identifier to an id that fillVeltazaUser can then load.
 */
package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.integrations.IntercomUtil;
import cc.veltaza.foundation.integrations.RedisUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.PasswordUtil;
import cc.veltaza.foundation.utility.services.login.AuthenticationRequest;
import cc.veltaza.foundation.utility.services.login.AuthenticationResponse;

import io.intercom.api.User;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

/**
 * Package-private, so only code in this package works with the Redis key layout directly.
 */
class UserUtilRedis {


    /**
     * Overwrites the user's score in the users sorted set with the current time in milliseconds,
     * so the set that add fills at creation also serves as last-seen.
     */
    static void updateLastSeen(final Integer userId, String ipAddress) {
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                jedis.zadd("users", System.currentTimeMillis(), "" + userId);
            }
        });
    }

    /**
     * Fills the passed user in place from its hash, keyed by user.id. When fast is true, the four
     * provider lookups and the last-seen lookup are skipped, saving five round trips; roles and
     * email addresses are loaded either way.
     */
    static void fillVeltazaUser(final VeltazaUser user, final boolean fast) {
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {

                String key = "users:" + user.id;
                Map<String, String> map = jedis.hgetAll(key);
                // A missing hash means no such user, so id is reset to 0 as the not-found signal
                // and nothing else is filled.
                if (map.isEmpty()) {
                    user.id = 0;
                    return;
                }

                user.createdOn = RedisUtil.toDate(map.get("createdOn"));
                user.primaryEmail = map.get("primaryEmail");
                user.firstName = map.get("firstName");
                user.organization = map.get("organization");
                user.lastName = map.get("lastName");
                user.name = map.get("name");

                if (!fast) {

                    // Only whether a password hash exists is exposed, never the hash itself.
                    user.authentication.password = isSet(map, "encryptedPassword");
                    // Provider sets are scored by user id, so a score range from id to id finds
                    // any identifier linked to this user; for id 7 the query covers scores 7
                    // through 7.
                    user.authentication.facebook = !jedis.zrangeByScore("users:facebook", (double) user.id, (double) user.id).isEmpty();
                    user.authentication.google = !jedis.zrangeByScore("users:google", (double) user.id, (double) user.id).isEmpty();
                    user.authentication.linkedIn = !jedis.zrangeByScore("users:linkedin", (double) user.id, (double) user.id).isEmpty();
                    user.authentication.twitter = !jedis.zrangeByScore("users:twitter", (double) user.id, (double) user.id).isEmpty();

                    Double lastSeen = jedis.zscore("users", "" + user.id);
                    // Scores are epoch milliseconds, so the double converts straight to a Date; a
                    // user absent from users leaves lastSeen null.
                    user.lastSeen = lastSeen == null ? null : new Date(lastSeen.longValue());
                }

                // addAll appends to whatever these collections already hold, so a reused user
                // object accumulates entries.
                user.roles.addAll(jedis.smembers(key + ":roles"));
                user.emailAddresses.addAll(jedis.smembers(key + ":emails"));

            }
        });
    }

    /**
     * True only when the key exists with a non-blank value; a null map or key counts as not set.
     */
    static boolean isSet(Map<String, String> map, String key) {
        if (map == null || key == null) return false;
        return StringUtils.isNotBlank(map.get(key));
    }

    /**
     * Resolves the email to an id through users:email, then checks the trimmed password against
     * the stored hash. It returns null both for an unknown email and for a mismatch, so callers
     * cannot tell which one failed. The email is looked up exactly as given, while add stores it
     * trimmed.
     */
    static Integer getUserIdByPassword(final String email, final String password) {
        return RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {
                Double userId = jedis.zscore("users:email", email);
                if (userId == null) return null;
                String encrypted = jedis.hget("users:" + userId.intValue(), "encryptedPassword");
                if (PasswordUtil.doPasswordsMatch(StringUtils.trim(password), encrypted)) {
                    return userId.intValue();
                } else {
                    return null;
                }
            }
        });
    }


    /**
     * Reverse lookup in a pointer set: the external value is the member and its score, truncated
     * to int, is the user id. Returns null for null arguments or an unknown value.
     */
    static Integer getUserIdByPointer(final String type, final String value) {
        if (type == null || value == null) return null;
        return RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {
                Double d = jedis.zscore("users:" + type, value);
                return d == null ? null : d.intValue();
            }
        });
    }

    /**
     * Links or unlinks an external identifier. With a value, zadd adds it or moves an existing
     * member to this user's score. With null, every identifier scored with this user's id is
     * removed from that set.
     */
    static void setUserPointer(final Integer userId, final String type, final String value) {
        if (userId == null || type == null) return;
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                String key = "users:" + type;
                /* Remove */
                if (value == null) {
                    /* Remove userId */
                    jedis.zremrangeByScore(key, userId.intValue(), userId.intValue());
                } else {
                    // Earlier identifiers for the same user stay in the set, because only members
                    // are unique and scores are not.
                    jedis.zadd(key, userId.intValue(), value);
                }
            }
        });
    }

    static Integer getUserIdByFacebookId(String facebookId) {
        return getUserIdByPointer("facebook", facebookId);
    }

    static void setFacebookId(Integer userId, String facebookId) {
        setUserPointer(userId, "facebook", facebookId);
    }

    static Integer getUserIdByGoogleId(String googleId) {
        return getUserIdByPointer("google", googleId);
    }

    static void setGoogleId(Integer userId, String googleId) {
        setUserPointer(userId, "google", googleId);
    }

    /**
     * Twitter ids are numeric and are stored as their decimal string, matching what add writes.
     */
    static Integer getUserIdByTwitterId(Long twitterId) {
        return getUserIdByPointer("twitter", twitterId == null ? null : twitterId.toString());
    }

    static void setTwitterId(Integer userId, Long twitterId) {
        setUserPointer(userId, "twitter", twitterId == null ? null : twitterId.toString());
    }

    static Integer getUserIdByLinkedInId(String linkedInId) {
        return getUserIdByPointer("linkedin", linkedInId == null ? null : linkedInId);
    }

    static void setLinkedInId(Integer userId, String linkedInId) {
        setUserPointer(userId, "linkedin", linkedInId == null ? null : linkedInId);
    }

    static Integer getUserIdByEmail(String email) {
        return getUserIdByPointer("email", email);
    }

    /**
     * Indexes the email, then sets it as primaryEmail only if the hash has none, so the first
     * email added stays primary.
     */
    static void addEmail(final Integer userId, final String email) {
        setUserPointer(userId, "email", email);
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                jedis.hsetnx("users:" + userId, "primaryEmail", email);
            }
        });
    }


    /**
     * Expects an already hashed value; add hashes with PasswordUtil.encryptPassword before
     * storing.
     */
    static void setPassword(final Integer userId, final String encrypted) {
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                jedis.hset("users:" + userId, "encryptedPassword", encrypted);
            }
        });
    }

    /**
     * Creates a user with no email, name, password or provider link, so only the id, createdOn and
     * the users entry are written.
     */
    static Integer add() {
        return add(new cc.veltaza.foundation.utility.services.login.AuthenticationRequest(), new cc.veltaza.foundation.utility.services.login.AuthenticationResponse());
    }

    /**
     * Copies missing names from the provider response into the request and allocates the next id.
     * It then writes all records in one MULTI/EXEC so the hash and indexes appear together.
     * Finally it registers the user with Intercom when an email was given. Blank request fields
     * are skipped.
     */
    static Integer add(final cc.veltaza.foundation.utility.services.login.AuthenticationRequest request, final cc.veltaza.foundation.utility.services.login.AuthenticationResponse response) {


        addResponseInformation(request, response);

        final Integer userId =  RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {
                // INCR is atomic, so concurrent calls get distinct ids. It must run before MULTI
                // because the id is needed to build the keys. The first user gets 1.
                Long userId = jedis.incr("users:sequence");
                String userKey = "users:" + userId;
                Transaction t = jedis.multi();
                // The creation time also serves as the first last-seen score.
                t.zadd("users", System.currentTimeMillis(), userId.toString());
                t.hset(userKey, "createdOn", RedisUtil.toDate(new Date()));


                if (StringUtils.isNotBlank(request.emailAddress)) {
                    // The email is stored trimmed, both as the index member and as primaryEmail.
                    t.zadd("users:email", (double) userId, StringUtils.trim(request.emailAddress));
                    t.hset(userKey, "primaryEmail", StringUtils.trim(request.emailAddress));
                }

                if (response.facebookUser != null) {
                    t.zadd("users:facebook", (double) userId, response.facebookUser.getId());
                }

                if (response.googleUser != null) {
                    t.zadd("users:google", (double) userId, response.googleUser.getId());
                }

                if (response.twitterUser != null) {
                    t.zadd("users:twitter", (double) userId, "" + response.twitterUser.getId());
                }


                if (response.linkedInUser != null) {
                    t.zadd("users:linkedin", (double) userId, response.linkedInUser.id);
                }

                if (StringUtils.isNotBlank(request.firstName)) {
                    t.hset(userKey, "firstName", StringUtils.trim(request.firstName));
                }

                if (StringUtils.isNotBlank(request.lastName)) {
                    t.hset(userKey, "lastName", StringUtils.trim(request.lastName));
                }

                if (StringUtils.isNotBlank(request.name)) {
                    t.hset(userKey, "name", StringUtils.trim(request.name));
                }

                if (StringUtils.isNotBlank(request.password)) {
                    t.hset(userKey, "encryptedPassword", PasswordUtil.encryptPassword(StringUtils.trim(request.password)));
                }

                // The queued commands take effect together only here.
                t.exec();

                return userId.intValue();
            }
        });

        // The Intercom step runs after the Redis write. If creation there returns null, the id is
        // still returned, just without an intercom field.
        if (StringUtils.isNotBlank(request.emailAddress)) {
            User user = new User().setEmail(request.emailAddress).setUserId(userId.toString());
            final User saved = IntercomUtil.create(user);
            if (user == null || saved == null) return userId;
            RedisUtil.redis(new RedisUtil.WithJedisNull() {
                @Override
                public void process(Jedis jedis) {
                    // Keeps the Intercom record id in the user's hash under intercom.
                    jedis.hset("users:" + userId, "intercom", saved.getId());
                }
            });
        }

        return userId;
    }

    /**
     * Fills only null name fields, so values the caller supplied win over the provider's; a blank
     * but non-null value is kept and later skipped by add.
     */
    static void addResponseInformation(final AuthenticationRequest request, final AuthenticationResponse response) {

        if (request.firstName == null) request.firstName = response.getFirstName();

        if (request.lastName == null) request.lastName = response.getLastName();

        if (request.name == null) request.name = response.getName();

    }

    /**
     * Deletes the user and its index entries in one transaction. Role cleanup depends on
     * ProfoundConfiguration.storage.roles: database roles are removed outside the transaction and
     * Redis roles inside it. Any other setting throws before exec is reached.
     */
    static void remove(final Integer userId) {
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                Transaction t = jedis.multi();
                t.zrem("users", userId.toString());

                switch (ProfoundConfiguration.storage.roles) {
                    case DATABASE:
                        UserUtilDatabase.removeAllRoles(userId);
                        break;
                    case REDIS:
                        removeAllRoles(t, userId);
                        break;
                    default:
                        throw new VeltazaException("Unexpected role storage configuration");
                }

                t.del("users:" + userId);
                // Pointer sets are scored by user id, so each score range removes every identifier
                // linked to this user.
                t.zremrangeByScore("users:twitter", userId.intValue(), userId.intValue());
                t.zremrangeByScore("users:facebook", userId.intValue(), userId.intValue());
                t.zremrangeByScore("users:linkedin", userId.intValue(), userId.intValue());
                t.zremrangeByScore("users:google", userId.intValue(), userId.intValue());
                t.zremrangeByScore("users:email", userId.intValue(), userId.intValue());

                t.exec();
            }
        });
    }

    /**
     * Writes both role indexes in one transaction so they stay in step. Adding a role the user
     * already has changes nothing, since sets ignore duplicates.
     */
    static void addRole(final Integer userId, final String role) {
        RedisUtil.transaction(new RedisUtil.WithTransaction() {
            @Override
            public void process(Transaction transaction) {
                transaction.sadd("users:" + userId + ":roles", role);
                transaction.sadd("users:roles:" + role, userId.toString());
            }
        });
    }

    /**
     * Removes the role from both indexes together; removing a role the user lacks changes nothing.
     */
    static void removeRole(final Integer userId, final String role) {
        RedisUtil.transaction(new RedisUtil.WithTransaction() {
            @Override
            public void process(Transaction transaction) {
                transaction.srem("users:" + userId + ":roles", role);
                transaction.srem("users:roles:" + role, userId.toString());
            }
        });
    }

    /**
     * Reads the role's member set and converts each string id to an Integer; an unknown role
     * yields an empty set.
     */
    static Set<Integer> getUserIdsInRole(final String role) {
        Set<Integer> set = new HashSet<Integer>();
        Set<String> strings = RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {
            @Override
            public Set<String> process(Jedis jedis) {
                return jedis.smembers("users:roles:" + role);
            }
        });
        for (String string : strings) {
            set.add(NumberUtils.createInteger(string));
        }
        return set;
    }

    /**
     * Answers from the per-user role set, not the per-role one.
     */
    static boolean isUserInRole(final Integer userId, final String role) {
        return RedisUtil.execute(new RedisUtil.WithJedis<Boolean>() {
            @Override
            public Boolean process(Jedis jedis) {
                return jedis.sismember("users:" + userId + ":roles", role);
            }
        });
    }

    static Set<String> getRoles(final Integer userId) {
        return RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {
            @Override
            public Set<String> process(Jedis jedis) {
                return jedis.smembers("users:" + userId + ":roles");
            }
        });
    }

    /**
     * Reads the roles over a separate connection, since queued commands return nothing until exec,
     * then queues on the caller's transaction the user's removal from each role's member set and
     * the deletion of its own role set.
     */
    static void removeAllRoles(Transaction transaction, Integer userId) {
        for (String role : getRoles(userId)) {
            transaction.srem("users:roles:" + role, userId.toString());
        }
        transaction.del("users:" + userId + ":roles");
    }

    /**
     * Wraps the transactional variant in its own transaction for callers that have none.
     */
    static void removeAllRoles(final Integer userId) {
        RedisUtil.transaction(new RedisUtil.WithTransaction() {
            @Override
            public void process(Transaction transaction) {
                removeAllRoles(transaction, userId);
            }
        });
    }



}
