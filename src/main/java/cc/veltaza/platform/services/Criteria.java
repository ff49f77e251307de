/*
 * Builds paged, filtered SELECT and COUNT queries over a caller-supplied FROM clause and maps the
 * rows with a caller-supplied mapper. where and whereForCount assemble the SQL text, and bind
 * fills the named parameters that text references, so both must see the same field values.
 * Subclasses extend the search through appendSearch and bindSearch as a matching pair.
 * setFromClause, and for results setMapper, must be called before querying.
 */
package cc.veltaza.platform.services;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.DbPojo;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;

/**
 *	Search criteria used to filter and sort query results
 */
public class Criteria<T extends DbPojo> {

	/**
	 * These are instance fields, so each Criteria can target another table, date column or id
	 * column; a blank TABLE_NAME leaves columns unqualified.
	 */
	public Integer 		DEFAULT_PAGE_SIZE							= 100;
	public String 		TABLE_NAME									= "";
	public String 		DATE_COLUMN_NAME							= "date_utc";
	public String 		ID_COLUMN_NAME								= "id";

	public String		afterKey;
	public Date 		from;
	public Date 		to;
	public String 		orderBy;
	public Boolean 		orderDesc;
	public Integer 		offset;
	public Integer 		limit;

	public String		fromClause;
	public DatabaseUtil.Mapper<T>	mapper;

	public Criteria(String afterKey, Date from, Date to, String orderBy, Boolean orderDesc, Integer offset, Integer limit) {
		this.afterKey = afterKey;
		this.from = from;
		this.to = to;
		this.orderBy = orderBy;
		// A null sort direction means ascending; appendOrderbyClause unboxes this field, so it
		// must stay non-null.
		this.orderDesc = orderDesc == null ? false : orderDesc;
		this.offset = offset;
		this.limit = limit;
	}

	public Integer getCount(Handle h) {
		if(StringUtils.isEmpty(fromClause)) {
			throw new VeltazaException("fromClause must be set");
		}

		// The count applies the filters only, without ORDER BY or LIMIT, so it gives the total
		// across all pages.
		try (Query countQuery = h.createQuery("SELECT count(*) " + fromClause + whereForCount())) {
			bind(countQuery);
    		return countQuery.mapTo(Integer.class).first();
		}
	}

	public List<T> getResults(Handle h) {
		if(StringUtils.isEmpty(fromClause)) {
			throw new VeltazaException("fromClause must be set");
		}
		if(mapper == null) {
			throw new VeltazaException("mapper must be set");
		}

		try (Query query = h.createQuery("SELECT * " + fromClause + where())) {
			bind(query);
			return query.map(mapper).list();
		}
	}

	public String where() {
		// "1=1" lets every later clause start with " AND " whatever filters are set.
		StringBuilder sql = new StringBuilder(" WHERE 1=1");

		appendSearch(sql);
		appendAfterKeyClause(sql);
		appendDateClause(sql);
		appendOrderbyClause(sql);
		appendLimitClause(sql);

		return sql.toString();
	}

	public String whereForCount() {
		StringBuilder sql = new StringBuilder(" WHERE 1=1");

		appendSearch(sql);
		appendAfterKeyClause(sql);
		appendDateClause(sql);

		return sql.toString();
	}

	public StringBuilder appendSearch(StringBuilder sql) {
		return sql;
	}
	public Query bindSearch(Query query) {
		return query;
	}

	public Query bind(Query query) {
		bindSearch(query);

		if(StringUtils.isNotBlank(afterKey)) {
			// afterKey is converted with KeyUtil.toKey before binding, and only rows whose id is
			// greater than that key are returned, which gives keyset paging.
			query.bind("after_key", KeyUtil.toKey(afterKey));
		}
		if(from != null) {
			query.bind("from_date", from);
		}
		if(to != null) {
			query.bind("to_date", to);
		}

		return query;
	}

	public StringBuilder appendAfterKeyClause(StringBuilder sql) {
		if(StringUtils.isNotBlank(afterKey)) {
			sql.append(" AND ").append(getTableNamePrefix() + ID_COLUMN_NAME + " > ").append(":after_key");
		}

		return sql;
	}

	public StringBuilder appendDateClause(StringBuilder sql) {
		if(from != null) {
			sql.append(" AND " + getTableNamePrefix() + DATE_COLUMN_NAME + " >= :from_date");
		}

		if(to != null) {
			sql.append(" AND " + getTableNamePrefix() + DATE_COLUMN_NAME + " <= :to_date");
		}

		return sql;
	}

	public StringBuilder appendOrderbyClause(StringBuilder sql) {
		// orderBy is appended verbatim into the SQL text, not bound as a parameter; when it is
		// null, ordering falls back to the id column.
		sql.append(" ORDER BY ").append(orderBy == null ? (getTableNamePrefix() + ID_COLUMN_NAME) : orderBy);

		if(orderDesc) {
			sql.append(" DESC");
		}

		return sql;
	}

	public StringBuilder appendLimitClause(StringBuilder sql) {
		// Example: limit null and offset 20 give " LIMIT 100 OFFSET 20" with the default page
		// size.
		return sql.append(" LIMIT ").append(limit == null ? DEFAULT_PAGE_SIZE : limit).append(" OFFSET ").append(offset == null ? 0 : offset);
	}

	public String getTableNamePrefix() {
		if(StringUtils.isBlank(TABLE_NAME)) {
			return "";
		}
		return TABLE_NAME + ".";
	}

	public void setFromClause(String fromClause) {
		this.fromClause = fromClause;
	}
	public void setMapper(DatabaseUtil.Mapper<T> mapper) {
		this.mapper = mapper;
	}
}
