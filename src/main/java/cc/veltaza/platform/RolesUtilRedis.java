/*
 * Keeps user roles in Redis as two mirrored sets, where users:{id}:roles holds a user's roles and
 * users:roles:{role} holds the ids that have that role. Writes queue commands on both sets in one
 * RedisUtil transaction so the two stay in step, and reads use a plain Jedis connection.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.RedisUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

class RolesUtilRedis {

	static void addRole(final Long userId, final String role) {

		RedisUtil.transaction(new RedisUtil.WithTransaction() {

			public void process(final Transaction transaction) {

				// For userId 42 and role admin, this adds admin to users:42:roles and 42 to
				// users:roles:admin, and because these are set adds, repeating them changes
				// nothing.
				transaction.sadd("users:" + userId + ":roles", role);
				transaction.sadd("users:roles:" + role, userId.toString());

			}

		});

	}

	static void removeRole(final Long userId, final String role) {

		RedisUtil.transaction(new RedisUtil.WithTransaction() {

			public void process(final Transaction transaction) {

				transaction.srem("users:" + userId + ":roles", role);
				transaction.srem("users:roles:" + role, userId.toString());

			}
		});

	}


	static Set<Long> getUserIdsInRole(final String role) {

		final Set<Long> set = new HashSet<>();

		final Set<String> strings = RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {

			@Override
			public Set<String> process(final Jedis jedis) {

				return jedis.smembers("users:roles:" + role);

			}
		});

		for (final String string : strings) {

			// Members are stored as the decimal string of each id and are parsed back here.
			set.add(NumberUtils.createLong(string));

		}

		return set;

	}

	static boolean isUserInRole(final Long userId, final String role) {

		return RedisUtil.execute(new RedisUtil.WithJedis<Boolean>() {

			@Override
			public Boolean process(final Jedis jedis) {

				return jedis.sismember("users:" + userId + ":roles", role);

			}
		});

	}

	static Set<String> getRoles(final Long userId) {

		return RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {

			@Override
			public Set<String> process(final Jedis jedis) {

				return jedis.smembers("users:" + userId + ":roles");

			}
		});

	}

	static void removeAllRoles(final Transaction transaction, final Long userId) {

		// The current roles are read on a separate connection because commands queued in a
		// transaction return no values until it executes. Each role's reverse set then loses this
		// user, and the user's own set is deleted.
		final Set<String> roles = RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {

			@Override
			public Set<String> process(final Jedis jedis) {

				return jedis.smembers("users:" + userId + ":roles");

			}
		});

		for (final String role : roles) {

			transaction.srem("users:roles:" + role, userId.toString());

		}

		transaction.del("users:" + userId + ":roles");

	}


	static void removeAllRoles(final Long userId) {

		RedisUtil.transaction(new RedisUtil.WithTransaction() {

			public void process(final Transaction transaction) {

				removeAllRoles(transaction, userId);

			}
		});

	}

}
