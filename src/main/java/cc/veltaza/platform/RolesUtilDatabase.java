/*
 * Stores user roles as rows of a user key and a role in profound_user_role. Each write runs in its
 * own DatabaseUtil transaction and reads go through DatabaseUtil.get, while removeAllRoles also
 * has a Handle form so it can join a caller's transaction.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.DatabaseUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;

public class RolesUtilDatabase {

	static void addRole(final Long userKey, final String role) {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {

				// Each call adds one row, and whether a repeated pair is rejected depends on the
				// table's constraints.
				h.execute("INSERT INTO profound_user_role(user_key, role) VALUES (?, ?)", userKey, role);

			}

		});

	}

	static void removeRole(final Long userKey, final String role) {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {

				h.execute("DELETE FROM profound_user_role WHERE user_key = ? AND role = ?", userKey, role);

			}

		});

	}


	static Set<Long> getUserIdsInRole(final String role) {

		// A fresh set is returned even when the query yields null, so callers never get null from
		// this method.
		final Set<Long> set = new HashSet<>();

		final Set<Long> found = DatabaseUtil.get(new DatabaseUtil.ItemReturn<Set<Long>>() {

			@Override
			public Set<Long> process(Handle h) {

				return h.createQuery("SELECT user_key FROM profound_user_role WHERE role = :role")
						.bind("role", role)
						.mapTo(Long.class)
						.collect(Collectors.toSet());

			}}
		);

		if (found != null) {

			set.addAll(found);

		}

		return set;

	}

	static boolean isUserInRole(final Long userKey, final String role) {

		return DatabaseUtil.get(new DatabaseUtil.ItemReturn<Boolean>() {

			@Override
			public Boolean process(Handle h) {

				// The query yields 1 for a matching row; with no row, findFirst is empty, orElse
				// gives 0 and the result is false.
				return 1 == h.createQuery("SELECT 1 FROM profound_user_role WHERE user_key = :user_key AND role = :role")
						.bind("user_key", userKey)
						.bind("role", role)
						.mapTo(Integer.class)
						.findFirst()
						.orElse(0);

			}});

	}

	static Set<String> getRoles(final Long userKey) {

		return DatabaseUtil.get(new DatabaseUtil.ItemReturn<Set<String>> () {

			@Override
			public Set<String> process(Handle h) {

				return h.createQuery("SELECT role FROM profound_user_role WHERE  user_key = :user_key")
						.bind("user_key", userKey)
						.mapTo(String.class)
						.collect(Collectors.toSet());

			}});

	}

	/**
	 * Runs on the caller's Handle without opening a transaction, so the delete commits or rolls
	 * back together with the caller's work.
	 */
	static void removeAllRoles(final Handle h, final Long userKey) {

		h.execute("DELETE FROM profound_user_role WHERE user_key = ?", userKey);

	}


	static void removeAllRoles(final Long userKey) {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {

				removeAllRoles(h, userKey);

			}

		});

	}

}
