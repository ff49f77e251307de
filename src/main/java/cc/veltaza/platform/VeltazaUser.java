/*
 * Represents a user record stored in profound_user, with the user's email addresses kept in
 * profound_user_email. The Mapper turns a row into a user and derives sign-in flags, update writes
 * the name and correspondence fields and then rewrites the address rows inside a transaction, and
 * fetchEmailAddresses loads the addresses back. Because DbPojo.insert calls update, a new user's
 * addresses are also written on its first save.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.DatabaseUtil;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.statement.PreparedBatch;

/**
 * Stores a Profound user
 */
public class VeltazaUser extends DbPojo {

	/**
	 * Both methods are final, so subclasses keep the profound_user table and its user_key column.
	 */
	public final String getTableName() {

		return "profound_user";

	}

	public final String getIdColumnName() {

		return "profound_user.user_key";

	}

	public String getUserTableName() {

		return null;

	}

	public static class VeltazaUserAuthentication {

		/**
		 * Each flag is true when the matching login column in the mapped row is non-null, and it
		 * is false by default.
		 */
		public boolean password, facebook, twitter, linkedIn, google;
	}


	public VeltazaUserAuthentication authentication = new VeltazaUserAuthentication();


	public Date lastSeen;

	public Set<String> emailAddresses = new HashSet<>();


	public String firstName;
	public String lastName;
	public String name;

	public String correspondenceEmailAddress;

	/**
	 * Subclasses can override this method to return a mapper for their own type.
	 */
	public VeltazaUser.Mapper<? extends VeltazaUser> mapper() {

		return new VeltazaUser.Mapper<>();

	}

	public static class Mapper<U extends VeltazaUser> extends DbPojo.Mapper<U> {

		@Override
		public void fill(final U out, final ResultSet rs) {

			// The shared id, creation time and creator are read again here from the profound_user
			// columns.
			out.id = DatabaseUtil.getLong(rs, "profound_user.user_key");
			out.createdOn = DatabaseUtil.getDate(rs, "profound_user.created_on");
			out.createdBy = DatabaseUtil.getLong(rs, "profound_user.created_by");
			out.correspondenceEmailAddress = DatabaseUtil.getString(rs, "profound_user.correspondence_email_address");
			out.firstName = DatabaseUtil.getString(rs, "profound_user.first_name");
			out.lastName = DatabaseUtil.getString(rs, "profound_user.last_name");
			out.lastSeen = DatabaseUtil.getDate(rs, "profound_user.last_seen");
			out.name = DatabaseUtil.getString(rs, "profound_user.name");

			out.authentication.facebook = DatabaseUtil.getString(rs, "profound_user.facebook_id") != null;
			out.authentication.google = DatabaseUtil.getString(rs, "profound_user.google_id") != null;
			out.authentication.linkedIn = DatabaseUtil.getString(rs, "profound_user.linkedin_id") != null;
			out.authentication.password = DatabaseUtil.getString(rs, "profound_user.encrypted_password") != null;
			out.authentication.twitter = DatabaseUtil.getString(rs, "profound_user.twitter_id") != null;

		}

	}

	public void fetchEmailAddresses()
	{
		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(Handle h) {

				fetchEmailAddresses(h);

			}

		});

	}

	public void fetchEmailAddresses(
			final Handle h)
	{

		// The loaded set replaces the field, and the correspondence address is added even when it
		// has no row.
		this.emailAddresses = h.createQuery("SELECT email_address FROM profound_user_email WHERE user_key = :id")
				.bind("id", this.id)
				.mapTo(String.class)
				.collect(Collectors.toSet());

		if (this.correspondenceEmailAddress != null) {

			this.emailAddresses.add(this.correspondenceEmailAddress);

		}

	}

	@Override
	public void update(final Handle h) {

		// COALESCE keeps a column's stored value whenever the bound field is null, so with
		// firstName null and lastName set to Lee, last_name changes and first_name keeps its
		// stored value.
		h.createUpdate("update profound_user set first_name = COALESCE(:firstName, first_name), last_name = COALESCE(:lastName, last_name), name = COALESCE(:name, name), correspondence_email_address = COALESCE(:correspondenceEmailAddress, correspondence_email_address) where user_key = :id")
				.bind("correspondenceEmailAddress", this.correspondenceEmailAddress)
				.bind("firstName", this.firstName)
				.bind("lastName", this.lastName)
				.bind("name", this.name)
				.bind("id", this.id)
				.execute();

		this.updateEmailAddresses(h);

	}

	public void updateEmailAddresses(final Handle h) {

		final VeltazaUser self = this;

		// Replacing the address rows must happen atomically, so open a transaction if none is active
		if (!h.isInTransaction()) {

			h.inTransaction(new HandleCallback<Object, RuntimeException>() {

				@Override
				public Object withHandle(Handle handle) throws RuntimeException {

					self.updateEmailAddresses(handle);

					return null;

				}

			});

			return;

		}

		// All existing address rows are deleted first, and then the union of emailAddresses and
		// the correspondence address is inserted so the table matches this object. For example,
		// addresses {a, b} with correspondence address b give two rows.
		h.createUpdate("DELETE FROM profound_user_email WHERE user_key = :userId")
				.bind("userId", this.id)
				.execute();

		final Set<String> addresses = new HashSet<>();

		addresses.addAll(this.emailAddresses);

		if (this.correspondenceEmailAddress != null) {

			addresses.add(this.correspondenceEmailAddress);

		}

		// With no addresses, the delete alone leaves the user with no rows, and no empty batch is
		// run.
		if (!addresses.isEmpty()) {
			try (PreparedBatch batch = h.prepareBatch("INSERT INTO profound_user_email (user_key, email_address) VALUES (:userId, :email)")) {

				for (final String email : addresses) {

					batch.bind("userId", this.id)
							.bind("email", email)
							.add();

				}

				batch.execute();

			}

		}

	}

}
