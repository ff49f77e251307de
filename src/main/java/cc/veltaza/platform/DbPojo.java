/*
 * Base for database-backed records that share a generated id, a creation time and a creator. The
 * no-argument save, insert, update and delete each open a DatabaseUtil transaction and pass its
 * Handle to the Handle form, so several records can share one transaction when callers use the
 * Handle forms directly. The nested Mapper builds an instance reflectively from a row and then
 * lets the subclass fill its own columns.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.model.Pojo;
import cc.veltaza.foundation.util.KeyUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.reflect.TypeToken;

import java.sql.ResultSet;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

import org.jdbi.v3.core.Handle;

public abstract class DbPojo extends Pojo {

	@JsonIgnore
	public Long id;

	public Date createdOn;

	@JsonIgnore
	@XmlTransient
	public Long createdBy;

	/**
	 * Exposes the id only in KeyUtil's string form, while the raw Long is hidden from JSON by its
	 * annotation.
	 */
	public String getKey() {

		return KeyUtil.toString(id);

	}

	public void setKey(String key) {

		id = KeyUtil.toId(key);

	}

	public String getCreatedBy() {

		return KeyUtil.toString(createdBy);

	}

	public void setCreatedBy(String key) {

		createdBy = KeyUtil.toId(key);

	}

	public void save() {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {
				save(h);

			}
		});

	}

	/**
	 * A null id marks a record that was never stored, so it is inserted; once insert assigns the
	 * id, later saves take the update path.
	 */
	public void save(Handle h) {

		if (id == null) {

			insert(h);

		} else {

			update(h);

		}

	}

	public void delete() {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {
				delete(h);

			}
		});

	}

	public void insert() {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {
				insert(h);

			}
		});

	}

	public void update() {

		DatabaseUtil.transaction(new DatabaseUtil.NullReturn() {

			@Override
			public void process(final Handle h) {
				update(h);

			}
		});

	}

	public void insert(final Handle h) {

		// A null createdOn is stored as the current time, but the field on this object stays null.
		id = h
				.createUpdate("insert into " + getTableName() + " (created_on, created_by) values (:created_on, :created_by)")
				.bind("created_on", (createdOn == null ? new Date() : createdOn))
				.bind("created_by", createdBy)
				.executeAndReturnGeneratedKeys()
				.mapTo(Long.class)
				.first();

		// The new row holds only the shared columns, so the subclass update must run with the new
		// id to write the rest.
		update(h);

	}

	public void delete(final Handle h) {

		// A record with no id has no row, so there is nothing to delete.
		if (id == null) {

			return;

		}

		h.createUpdate("DELETE  FROM " + getTableName() + " WHERE + " + getIdColumnName() + " = :id")
				.bind("id", id)
				.execute();

	}

	public abstract void update(Handle h);

	@JsonIgnore
	public abstract String getTableName();

	@JsonIgnore
	public String getIdColumnName() {

		return "id";

	}

	public abstract static class Mapper<T extends DbPojo> extends DatabaseUtil.Mapper<T> {

		final TypeToken<T> type = new TypeToken<T>(getClass()) {};

		@Override
		public T map(ResultSet rs) {

			if (rs == null) {

				return null;

			}

			T item = null;

			try {

				// The mapped type needs a public no-argument constructor; any reflection failure
				// makes map return null instead of throwing.
				item = (T) type.getRawType().getConstructor().newInstance();

			} catch (final Exception e) {

				return null;

			}

			item.id = DatabaseUtil.getLong(rs, item.getTableName() + "." + item.getIdColumnName());
			item.createdOn = DatabaseUtil.getDate(rs, item.getTableName() + ".created_on");
			item.createdBy = DatabaseUtil.getLong(rs, item.getTableName() + ".created_by");

			fill(item, rs);

			return item;

		}

		public abstract void fill(T item, ResultSet rs);

	}

}
