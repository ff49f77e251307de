/*
 * Records each run that queues monthly schedules: when it started, when queuing finished, and the
 * schedules queued, stored as JSON. A caller first uses checkLogs to refuse a second run within a
 * 20-hour span, then inserts an entry with log, and stamps completion with markQueued once jobs
 * are handed to the queue.
 */
package cc.veltaza.platform.services.creditcardtransaction.recurring;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.JsonUtil;
import cc.veltaza.platform.DbPojo;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.jdbi.v3.core.Handle;

public class RecurringScheduleLog extends DbPojo {
	
	RecurringSchedule.IntervalType intervalType = RecurringSchedule.IntervalType.MONTHLY;
	Date dateStarted;
	Date dateCompleted;
	Set<RecurringSchedule> schedulesQueued;
	
	public static RecurringScheduleLog select(Handle handle, Long id) {
		return handle.createQuery("SELECT * FROM recurring_schedule_log WHERE id = :id").bind("id", id).map(mapper).findFirst().orElse(null);
	}

	/**
	 * Looks for any MONTHLY entry started after the cutoff and no later than date. For date 06:00,
	 * the cutoff is 10:00 the previous day; an entry started at 11:00 then matches, while one at
	 * 09:00 does not. Returns the first matching id, or null.
	 */
	public static Long checkLogs(Handle handle, Date date) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR, -20);
		Date cutoff = cal.getTime();
		
		return handle.createQuery("SELECT id FROM recurring_schedule_log WHERE interval_type = 'MONTHLY' AND date_started > :cutoff AND date_started <= :rundate").bind("cutoff", cutoff).bind("rundate", date).mapTo(Long.class)
			.findFirst().orElse(null);
	}
	
	/**
	 * The entry is stored through insert(), and the id field read afterward is what is returned.
	 */
	public static Long log(Handle handle, Date date, Set<RecurringSchedule> schedules) {
		RecurringScheduleLog log = new RecurringScheduleLog();
		log.dateStarted = date;
		log.schedulesQueued = schedules;
		log.insert();
		return log.id;
	}

	/**
	 * The bound value is always a new non-null Date, so COALESCE always takes it and
	 * date_completed is overwritten with the current time. Returns the row count: 1 for an
	 * existing entry, 0 when logId matches none.
	 */
	public static int markQueued(Handle handle, Long logId) {
		return handle.createUpdate("UPDATE  recurring_schedule_log SET date_completed = COALESCE(:dateCompleted, date_completed) where id = :id")
		.bind("id", logId)
		.bind("dateCompleted", new Date())
		.execute();
	}
	
	@Override
	public void update(Handle handle) {
		// The COALESCE order differs by column: interval_type and date_started keep any stored
		// value and take the new one only when empty, while date_completed and schedules_json take
		// any non-null new value.
		handle
		.createUpdate("UPDATE " + this.getTableName() + " SET" +
		" interval_type = COALESCE(interval_type, :intervalType)," +
		" date_started = COALESCE(date_started, :dateStarted)," +
		" date_completed = COALESCE(:dateCompleted, date_completed)," +
		" schedules_json = COALESCE(:schedulesJson, schedules_json)" + 
		" where id = :id")
		.bind(this.getIdColumnName(), id)
		.bind("intervalType", intervalType)
		.bind("dateStarted", dateStarted)
		.bind("dateCompleted", dateCompleted)
		.bind("schedulesJson", JsonUtil.toJson(schedulesQueued))
		.execute();
	}
	
	public static Mapper<RecurringScheduleLog> mapper = new Mapper<RecurringScheduleLog>();

	private final static String TABLE_NAME = "recurring_schedule_log";

	public static class Mapper<T extends RecurringScheduleLog> extends DbPojo.Mapper<T> {

		private String tablePrefix = TABLE_NAME + ".";

		@Override
		public void fill(RecurringScheduleLog item, ResultSet rs) {
			item.intervalType = DatabaseUtil.getEnum(rs, tablePrefix + "interval_type", RecurringSchedule.IntervalType.class);
			item.dateStarted = DatabaseUtil.getDate(rs, tablePrefix + "date_started");
			item.dateCompleted = DatabaseUtil.getDate(rs, tablePrefix + "date_completed");
			// The schedules come back as a Set of RecurringSchedule decoded from the stored JSON.
			item.schedulesQueued = DatabaseUtil.getJson(rs, tablePrefix + "schedules_json", new TypeReference<Set<RecurringSchedule>>(){});
		}
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
