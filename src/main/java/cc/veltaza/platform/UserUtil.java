/*
 * Reads, creates, updates and deletes user accounts stored in profound_user, optionally joined
 * one-to-one on user_key with an extension table named by the configured user class, and forwards
 * role operations to a database or Redis role store. A static initializer builds the shared SELECT
 * and FROM fragments and the row mapper once, and every user read reuses them, so reads return the
 * configured subclass. Many operations come in pairs: one opens its own handle or transaction
 * through DatabaseUtil and delegates to an overload taking a Handle, so callers can run several
 * steps on one connection. Email lookups check profound_user_email first and fall back to
 * correspondence_email_address.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.MapUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.PasswordUtil;
import cc.veltaza.platform.services.login.AuthenticationRequest;
import cc.veltaza.platform.services.login.AuthenticationResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jdbi.v3.core.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserUtil {
	private static final Logger logger = LoggerFactory.getLogger(UserUtil.class);
	/**
	 * Extension table name taken from the template instance's getUserTableName; null or empty
	 * means users are read from profound_user alone.
	 */
	static String extendingTableName;
	/**
	 * Fragments for the no-extension case; the static initializer replaces both when an extension
	 * table name is present.
	 */
	private static String selectClause = "SELECT profound_user.* ";
	private static String fromClause = " FROM profound_user ";
	/**
	 * Row mapper from the template instance, shared by every read in this class and cast to the
	 * caller's U, so U must match the type the mapper builds.
	 */
	public static DatabaseUtil.Mapper<? extends VeltazaUser> mapper;
	static {
		// Runs once, when the class is first loaded, so ProfoundConfiguration.userClass must be
		// set before any use of UserUtil; later changes to it are not picked up.
		Class<? extends VeltazaUser> clazz = ProfoundConfiguration.userClass;
		try {
			VeltazaUser templateInstance;
			if (clazz != null) {
				// The configured class needs a public no-argument constructor; if reflection fails
				// the error is only logged, and extendingTableName and mapper keep their defaults.
				templateInstance = clazz.getConstructor().newInstance();
			} else {
				templateInstance = new VeltazaUser();
			}
			extendingTableName = templateInstance.getUserTableName();
			mapper = templateInstance.mapper();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			logger.error("Could not instantiate userClass from ProfoundConfiguration", e);
		}
		if (StringUtils.isNotEmpty(extendingTableName)) {
			// Example: with extension table "member" the reads become SELECT profound_user.*,
			// member.* FROM profound_user JOIN member ON profound_user.user_key = member.user_key;
			// being an inner join, a user with no member row is not returned.
			selectClause = "SELECT profound_user.*, " + extendingTableName + ".*";
			fromClause = " FROM profound_user JOIN " + extendingTableName + " ON profound_user.user_key = "
					+ extendingTableName + ".user_key ";
		}
	}

	/**
	 * Opens a handle through DatabaseUtil.get and returns whatever the Handle overload builds.
	 */
	public static <U extends VeltazaUser> Set<U> getVeltazaUsers(Set<Long> userIds) {
		return DatabaseUtil.get(new DatabaseUtil.ItemReturn<Set<U>>() {
			@Override
			public Set<U> process(Handle h) {
				return getVeltazaUsers(h, userIds);
			}
		});
	}

	public static <U extends VeltazaUser> Set<U> getVeltazaUsers(Handle h, Set<Long> userIds) {
		// Null input gives null, empty input gives a new empty set, and neither case touches the
		// database.
		if (userIds == null) {
			return null;
		} else if (userIds.isEmpty()) {
			return new HashSet<U>();
		}
		StringBuilder sb = new StringBuilder();
		for (Long id : userIds) {
			// The ids are Longs, so the list holds only numbers. Example: {3, 7} gives "3, 7" (in
			// set iteration order) and the clause "IN ( 3, 7)"; ids with no row are simply absent
			// from the result.
			sb.append(sb.length() > 0 ? ", " : "").append(id);
		}
		// Rows are collected into a Set, so the user class's equals and hashCode decide whether
		// two rows collapse into one.
		@SuppressWarnings("unchecked")
		Set<U> users = h.createQuery(selectClause + fromClause
				+ " WHERE profound_user.user_key IN ( " + sb.toString() + ")")
				.map((DatabaseUtil.Mapper<U>) mapper)
				.collect(Collectors.toSet());
		return users;
	}

	public static <U extends VeltazaUser> U getVeltazaUser(String userId) {
		return DatabaseUtil.get(new DatabaseUtil.ItemReturn<U>() {
			@Override
			public U process(Handle h) {
				return getVeltazaUser(h, userId);
			}
		});
	}

	public static <U extends VeltazaUser> U getVeltazaUser(Handle h, String userId) {
		// NumberUtils.createLong returns null for null text, which the Long overload turns into a
		// null user; non-numeric text throws NumberFormatException.
		return getVeltazaUser(h, NumberUtils.createLong(userId));
	}

	public static <U extends VeltazaUser> U getVeltazaUser(Long userId) {
		return DatabaseUtil.get(new DatabaseUtil.ItemReturn<U>() {
			@Override
			public U process(Handle h) {
				return getVeltazaUser(h, userId);
			}
		});
	}

	/**
	 * A null id returns null without a query; otherwise the first matching row or null, and with
	 * an extension table a missing extension row also yields null.
	 */
	public static <U extends VeltazaUser> U getVeltazaUser(Handle h, Long id) {
		if (id == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		U user = h.createQuery(selectClause + fromClause + " WHERE profound_user.user_key = :id")
			.bind("id", id)
			.map((DatabaseUtil.Mapper<U>) mapper)
			.findFirst()
			.orElse(null);
		return user;
	}

	public static void updateLastSeen(Long userId, String ipAddress) {
		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
			@Override
			public void process(Handle h) {
				updateLastSeen(h, userId, ipAddress);
			}
		});
	}

	public static void updateLastSeen(Handle h, Long userId, String ipAddress) {
		if (userId == null) {
			return;
		}
		// Stamps last_seen with the JVM's current time; a null id does nothing and an unknown id
		// updates zero rows.
		h.execute("UPDATE profound_user SET last_seen = ? WHERE user_key = ?", new Date(), userId);
	}

	public static Long getUserIdByPassword(final String email, final String password) {
		// Blank email or password returns null before any database work.
		if (StringUtils.isBlank(email) || StringUtils.isBlank(password)) {
			return null;
		}
		return DatabaseUtil.<Long> get(new DatabaseUtil.ItemReturn<Long>() {
			@Override
			public Long process(Handle h) {
				//	First search through alternate logins
				Map<String, Object> map = h.createQuery("SELECT profound_user.user_key, encrypted_password"
						+ " FROM profound_user "
						+ " JOIN profound_user_email ON profound_user_email.user_key = profound_user.user_key"
						+ " WHERE lower(profound_user_email.email_address) = :email ")
						.bind("email", email.toLowerCase())
						.mapToMap()
						.findFirst()
						.orElse(null);
				//	Second search through main account logins
				if (map == null) {
					// Fallback to the main account address, reached only when no alternate address
					// matched.
					map = h.createQuery("SELECT profound_user.user_key, encrypted_password"
						+ " FROM profound_user "
						+ " WHERE lower(correspondence_email_address) = :email ")
						.bind("email", email.toLowerCase())
						.mapToMap()
						.findFirst()
						.orElse(null);
				}
				// The password is trimmed before comparison, matching setPassword and add, which
				// trim before hashing. A wrong password returns null just like an unknown email,
				// so callers cannot tell the two apart.
				if (PasswordUtil.doPasswordsMatch(StringUtils.trim(password), MapUtil.getString(map, "encrypted_password"))) {
					return MapUtil.getLong(map, "user_key");
				}
				return null;
			}
		});
	}

	public static Long getUserIdByFacebookId(final String facebookId) {
		// Each social login is a column on profound_user; Twitter ids are stored as numbers, the
		// others as text.
		return getUserIdByPointer("facebook_id", facebookId);

	}

	public static void setFacebookId(final Long userKey, final String facebookId) {
		setUserPointer(userKey, "facebook_id", facebookId);
	}

	public static Long getUserIdByGoogleId(final String googleId) {
		return getUserIdByPointer("google_id", googleId);
	}

	public static void setGoogleId(final Long userId, final String googleId) {
		setUserPointer(userId, "google_id", googleId);
	}

	public static Long getUserIdByTwitterId(final Long twitterId) {
		return getUserIdByPointer("twitter_id", twitterId);
	}

	public static void setTwitterId(final Long userId, final Long twitterId) {
		setUserPointer(userId, "twitter_id", twitterId);
	}

	public static Long getUserIdByLinkedInId(final String linkedInId) {
		return getUserIdByPointer("linkedin_id", linkedInId);
	}

	public static void setLinkedInId(final Long userId, final String linkedInId) {
		setUserPointer(userId, "linkedin_id", linkedInId);
	}

	// field is always one of the column names above, never user input
	private static Long getUserIdByPointer(final String field, final Object data) {
		// Returns the first user_key whose column equals data, or null; if several rows share a
		// value, whichever the database returns first wins.
		return DatabaseUtil.<Long> get(new DatabaseUtil.ItemReturn<Long>() {
			@Override
			public Long process(Handle h) {
				return h.createQuery(
						"SELECT user_key FROM profound_user WHERE " + field + " = :data")
						.bind("data", data)
						.mapTo(Long.class)
						.findFirst()
						.orElse(null);
			}
		});

	}

	/**
	 * Each call runs in its own transaction; an unknown key updates zero rows without error.
	 */
	private static void setUserPointer(final Long key, final String field, final Object data) {
		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
			@Override
			public void process(Handle h) {
				h.execute("UPDATE profound_user SET " + field + " = ? WHERE user_key = ?",
						data, key);
			}
		});
	}

	public static Long getUserIdByEmail(final String email) {
		return DatabaseUtil.<Long> get(new DatabaseUtil.ItemReturn<Long>() {
			@Override
			public Long process(Handle h) {
				return getUserIdByEmail(h, email);
			}
		});
	}

	/**
	 * Alternate addresses count only once validated_on is set, while the main address has no such
	 * check; both comparisons lower-case each side. The email must be non-null because toLowerCase
	 * is called on it.
	 */
	public static Long getUserIdByEmail(Handle h, String email) {
		//	First check against alternate logins
		Long userId = h.createQuery("SELECT user_key FROM profound_user_email "
			+ "WHERE lower(email_address) = :email AND validated_on IS NOT NULL")
			.bind("email", email.toLowerCase())
			.mapTo(Long.class)
			.findFirst()
			.orElse(null);
		//	Second check against main account logins
		if (userId == null) {
			userId = h.createQuery("SELECT profound_user.user_key FROM profound_user "
				+ "WHERE lower(correspondence_email_address) = :email ")
				.bind("email", email.toLowerCase())
				.mapTo(Long.class)
				.findFirst()
				.orElse(null);
		}
		return userId;
	}

	public static void addEmail(Integer userId, final String email) {
		if (StringUtils.isBlank(email) || userId == null) {
			return;
		}
		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
			@Override
			public void process(Handle h) {
				// Overwrites the main correspondence address; no profound_user_email row is added.
				h.execute("UPDATE profound_user SET correspondence_email_address = ? WHERE user_key = ?", email, userId);
			}
		});
	}

	public static void setPassword(final Long userId, final String password) {
		if (StringUtils.isBlank(password) || userId == null) {
			return;
		}
		// Hashing happens before the transaction opens, and trimming keeps it consistent with the
		// trimmed comparison in getUserIdByPassword.
		final String encrypted = PasswordUtil.encryptPassword(StringUtils.trim(password));
		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
			@Override
			public void process(Handle h) {
				h.execute("UPDATE profound_user SET encrypted_password = ? WHERE user_key = ?", encrypted, userId);
			}
		});
	}

	/**
	 *	Adds data received from an external context (name, email, social id).  Data added to profound_user.
	 *	<p><b>Does not validate data.</b>  Data validation is the responsibility of the calling function
	 */
	public static <U extends VeltazaUser> Long add(AuthenticationRequest request, AuthenticationResponse response) {
		// Copies missing names from the provider response into the request object, so this must
		// run before the insert binds them.
		addResponseInformation(request, response);
		return DatabaseUtil.<Long> get(new DatabaseUtil.ItemReturn<Long>() {
			@Override
			public Long process(Handle h) {
				// created_on and last_seen share the one :date value; each social id is null when
				// that provider's user is absent, and the generated user_key is read back from the
				// insert.
				Long userId = h.createUpdate("INSERT INTO profound_user ("
					+ "correspondence_email_address, first_name, last_name, name, created_on, last_seen, "
					+ "facebook_id, google_id, linkedin_id, twitter_id, encrypted_password)"
					+ "VALUES (:email, :firstName, :lastName, :name, :date, :date, "
					+ ":facebookId, :googleId, :linkedInId, :twitterId, :password)")
					.bind("email", StringUtils.trim(request.emailAddress))
					.bind("firstName", StringUtils.trim(request.firstName))
					.bind("lastName", StringUtils.trim(request.lastName))
					.bind("name", StringUtils.trim(request.name))
					.bind("date", new Date())
					.bind("facebookId", response.facebookUser == null ? null : response.facebookUser.getId())
					.bind("googleId", response.googleUser == null ? null : response.googleUser.getId())
					.bind("linkedInId", response.linkedInUser == null ? null : response.linkedInUser.id)
					.bind("twitterId", response.twitterUser == null ? null : Long.valueOf(response.twitterUser.getId()))
					.bind("password", request.password == null ? null : PasswordUtil.encryptPassword(StringUtils.trim(request.password)))
					.executeAndReturnGeneratedKeys()
					.mapTo(Long.class)
					.first();
				// The extension row must exist before the read below. Otherwise the inner join in
				// fromClause finds nothing and getVeltazaUser returns null.
				if (StringUtils.isNotBlank(extendingTableName)) {
					h.createUpdate("INSERT INTO " + extendingTableName + "(user_key) VALUES (:userKey)")
						.bind("userKey", userId)
						.execute();
				}
				// Reloads through the shared mapper so the configured subclass is built, then lets
				// it write its own fields on the same handle; this relies on the extension row
				// inserted just above.
				U user = getVeltazaUser(h, userId);
				user.update(h);
				return userId;
			}
		});
	}

	/**
	 * Create and persist a VeltazaUser, handling conversion into query parameters and
	 * setting of new user live key.
	 *
	 * @param newUser User object
	 * @return persisted User object
	 */
	public static <U extends VeltazaUser> U add(final U newUser) {
		// A user that already has an id is returned unchanged with no write.
		if (newUser.id != null) {
			return newUser;
		}
		return DatabaseUtil.get(new DatabaseUtil.ItemReturn<U>() {
			@Override
			public U process(Handle h) {
				Long userId = h.createUpdate("INSERT INTO profound_user ("
					+ "correspondence_email_address, first_name, last_name, name, created_on)"
					+ "VALUES (:email, :firstName, :lastName, :name, :date)")
					.bind("email", StringUtils.trim(newUser.correspondenceEmailAddress))
					.bind("firstName", StringUtils.trim(newUser.firstName))
					.bind("lastName", StringUtils.trim(newUser.lastName))
					.bind("name", StringUtils.trim(newUser.name))
					.bind("date", new Date())
					.executeAndReturnGeneratedKeys()
					.mapTo(Long.class)
					.first();
				// Same extension-row insert as the request-based add, needed for the same reason
				// before the reload.
				if (StringUtils.isNotBlank(extendingTableName)) {
					h.createUpdate("INSERT INTO " + extendingTableName + "(user_key) VALUES (:userKey)")
						.bind("userKey", userId)
						.execute();
				}
				U user = getVeltazaUser(h, userId);
				// update runs on the freshly loaded object, not on newUser, so only the email and
				// three name fields bound above come from newUser.
				user.update(h);
				return user;
			}
		});
	}

	private static void addResponseInformation(AuthenticationRequest request, AuthenticationResponse response) {
		// Only null fields are filled; an empty string from the request is kept as is.
		if (request.firstName == null) {
			request.firstName = response.getFirstName();
		}
		if (request.lastName == null) {
			request.lastName = response.getLastName();
		}
		if (request.name == null) {
			request.name = response.getName();
		}
	}

	public static void remove(final Long userId) {
		if (userId == null) {
			return;
		}
		// Sessions are removed before the transaction starts, so they stay removed even if the
		// deletes below fail.
		SessionUtil.removeAllForUser(userId);
		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {
			@Override
			public void process(Handle h) {
				// With DATABASE storage the roles go in the same transaction as the deletes; with
				// REDIS the removal is outside it and is not rolled back.
				switch(ProfoundConfiguration.storage.roles) {
				case DATABASE:
					RolesUtilDatabase.removeAllRoles(h, userId);
					break;
				case REDIS:
					RolesUtilRedis.removeAllRoles(userId);
					break;
				default:
					throw new VeltazaException("Unexpected role storage configuration");
				}
				// Deletes the main row and every alternate email row for the user.
				h.execute("DELETE FROM profound_user WHERE user_key = ?", userId);
				h.execute("DELETE FROM profound_user_email WHERE user_key = ?", userId);
			}
		});
	}

	public static void addRole(Long userId, String role) {
		if (userId == null || StringUtils.isBlank(role)) {
			return;
		}
		// Unlike remove, this switch has no default, so any other storage setting does nothing.
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			RolesUtilDatabase.addRole(userId, role);
			break;
		case REDIS:
			RolesUtilRedis.addRole(userId, role);
			break;
		}
	}

	public static void addRole(Long userId, Enum<?> role) {
		if (userId == null || role == null) {
			return;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			RolesUtilDatabase.addRole(userId, role.name());
			break;
		case REDIS:
			RolesUtilRedis.addRole(userId, role.name());
			break;
		}
	}

	public static void removeRole(Long userId, String role) {
		if (userId == null || StringUtils.isBlank(role)) {
			return;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			RolesUtilDatabase.removeRole(userId, role);
			break;
		case REDIS:
			RolesUtilRedis.removeRole(userId, role);
			break;
		}
	}

	public static void removeRole(Long userId, Enum<?> role) {
		if (userId == null || role == null) {
			return;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			RolesUtilDatabase.removeRole(userId, role.name());
			break;
		case REDIS:
			RolesUtilRedis.removeRole(userId, role.name());
			break;
		}
	}

	/**
	 * Unlike the other role methods, userId is passed on without a null check; unknown storage
	 * throws VeltazaException.
	 */
	public static void removeAllRoles(Long userId) {
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			RolesUtilDatabase.removeAllRoles(userId);
			break;
		case REDIS:
			RolesUtilRedis.removeAllRoles(userId);
			break;
		default:
			throw new VeltazaException("Unexpected role storage configuration");
		}
	}

	public static Set<Long> getUserIdsInRole(String role) {
		// A blank role returns this empty set; otherwise the store's own set is returned.
		Set<Long> set = new HashSet<>();
		if (StringUtils.isBlank(role)) {
			return set;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			return RolesUtilDatabase.getUserIdsInRole(role);
		case REDIS:
			return RolesUtilRedis.getUserIdsInRole(role);
		default:
			throw new VeltazaException("Unexpected role storage configuration");
		}
	}

	public static boolean isUserInRole(Long userId, String role) {
		if (userId == null) {
			return false;
		}
		// A blank role is treated as no requirement, so any non-null user passes.
		if (StringUtils.isBlank(role)) {
			return true;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			return RolesUtilDatabase.isUserInRole(userId, role);
		case REDIS:
			return RolesUtilRedis.isUserInRole(userId, role);
		default:
			throw new VeltazaException("Unexpected role storage configuration");
		}
	}

	public static boolean isUserInRole(Long userId, Enum<?> role) {
		if (userId == null) {
			return false;
		}
		// A null role likewise means no requirement and returns true.
		if (role == null) {
			return true;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			return RolesUtilDatabase.isUserInRole(userId, role.name());
		case REDIS:
			return RolesUtilRedis.isUserInRole(userId, role.name());
		default:
			throw new VeltazaException("Unexpected role storage configuration");
		}
	}

	/**
	 * Null id returns null; otherwise the configured store supplies the role names.
	 */
	public static Set<String> getUserRoles(Long userId) {
		if (userId == null) {
			return null;
		}
		switch(ProfoundConfiguration.storage.roles) {
		case DATABASE:
			return RolesUtilDatabase.getRoles(userId);
		case REDIS:
			return RolesUtilRedis.getRoles(userId);
		default:
			throw new VeltazaException("Unexpected role storage configuration");
		}
	}
}
