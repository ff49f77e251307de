package cc.veltaza.foundation.integrations;

import cc.veltaza.foundation.util.KeyUtil;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * PostgreSQL through Jdbi. DATABASE_URL is either a JDBC URL or postgres://user:password@host:port/database.
 */
public class DatabaseUtil {

	private static Jdbi jdbi;

	public interface ItemReturn<T> {
		T process(Handle h);
	}

	public interface NullReturn {
		void process(Handle h);
	}

	/**
	 * Maps one row; subclasses read the columns through the getX readers below.
	 */
	public abstract static class Mapper<T> implements RowMapper<T> {

		@Override
		public T map(ResultSet rs, StatementContext ctx) {
			return map(rs);
		}

		public abstract T map(ResultSet rs);
	}

	public static synchronized Jdbi wake() {
		if (jdbi == null) {
			String url = StringUtils.defaultIfBlank(System.getenv("DATABASE_URL"), "postgres://postgres:postgres@localhost:5432/veltaza");
			PGSimpleDataSource ds = new PGSimpleDataSource();
			if (url.startsWith("jdbc:")) {
				ds.setURL(url);
			} else {
				URI uri = URI.create(url);
				ds.setURL("jdbc:postgresql://" + uri.getHost() + ":" + (uri.getPort() < 0 ? 5432 : uri.getPort()) + uri.getPath());
				if (uri.getUserInfo() != null) {
					ds.setUser(StringUtils.substringBefore(uri.getUserInfo(), ":"));
					ds.setPassword(StringUtils.substringAfter(uri.getUserInfo(), ":"));
				}
			}
			jdbi = Jdbi.create(ds);
		}
		return jdbi;
	}

	public static <T> T get(ItemReturn<T> r) {
		return wake().withHandle(h -> r.process(h));
	}

	public static void transaction(NullReturn r) {
		wake().useTransaction(h -> r.process(h));
	}

	/**
	 * The index of a column named "table.column": the column of that name from that table, or a
	 * computed column of that name. 0 when the result has none.
	 */
	static int find(ResultSet rs, String name) throws SQLException {
		String table = StringUtils.substringBeforeLast(name, ".");
		String column = name.contains(".") ? StringUtils.substringAfterLast(name, ".") : name;
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (column.equals(md.getColumnLabel(i)) && (!name.contains(".") || StringUtils.isEmpty(md.getTableName(i)) || table.equals(md.getTableName(i)))) {
				return i;
			}
		}
		return 0;
	}

	static Object getObject(ResultSet rs, String name) {
		try {
			int i = find(rs, name);
			return i == 0 ? null : rs.getObject(i);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getString(ResultSet rs, String name) {
		Object o = getObject(rs, name);
		return o == null ? null : o.toString();
	}

	public static Long getLong(ResultSet rs, String name) {
		Object o = getObject(rs, name);
		return o == null ? null : ((Number) o).longValue();
	}

	public static Integer getInteger(ResultSet rs, String name) {
		Object o = getObject(rs, name);
		return o == null ? null : ((Number) o).intValue();
	}

	public static Boolean getBoolean(ResultSet rs, String name, boolean defaultValue) {
		Object o = getObject(rs, name);
		return o == null ? defaultValue : (Boolean) o;
	}

	public static Date getDate(ResultSet rs, String name) {
		Object o = getObject(rs, name);
		return o == null ? null : new Date(((Date) o).getTime());
	}

	public static String getKey(ResultSet rs, String name) {
		return KeyUtil.toString(getLong(rs, name));
	}

	public static <E extends Enum<E>> E getEnum(ResultSet rs, String name, Class<E> type) {
		String value = getString(rs, name);
		return value == null ? null : Enum.valueOf(type, value);
	}

	public static <T> T getJson(ResultSet rs, String name, TypeReference<T> type) {
		return JsonUtil.fromJson(getString(rs, name), type);
	}

}
