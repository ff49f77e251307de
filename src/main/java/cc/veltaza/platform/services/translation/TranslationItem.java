/*
 * Maps translation_item rows to objects. Static select, selectAll and delete either take a Handle
 * or open one through DatabaseUtil. The instance update and delete override DbPojo and reuse the
 * same SQL. The shared Mapper fills this class's own columns from a result set.
 */
package cc.veltaza.platform.services.translation;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.platform.DbPojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.jdbi.v3.core.Handle;

public class TranslationItem extends DbPojo {

  public String locale;
  public String name;
  public String translated;

  /**
   * The audit fields are hidden from JSON, so they are set on the server rather than by clients.
   */
  @JsonIgnore
  public Long updatedBy;

  @JsonIgnore
  public Date updatedOn;

  public static TranslationItem select(Long id) {
    return DatabaseUtil.get(h -> select(h, id));
  }

  public static TranslationItem select(Handle h, Long id) {
    // findFirst with orElse(null) returns null when no row has the given id.
    return h.createQuery("SELECT * FROM translation_item WHERE id = :id")
            .bind("id", id)
            .map(mapper)
            .findFirst()
            .orElse(null);
  }

  public static Boolean delete(Handle h, Long id) {
    int deleted = h.createUpdate("DELETE FROM translation_item  WHERE id = :id")
                   .bind("id",id)
                   .execute();
    // Any count above zero counts as success.
    return deleted > 0;
  }

  public static List<TranslationItem> selectAll() {
    return DatabaseUtil.get(h -> selectAll(h));
  }

  public static List<TranslationItem> selectAll(Handle h) {
    return h.createQuery("SELECT * FROM translation_item").map(mapper).list();
  }

  @Override
  public void update(Handle h) {

    // A row never updated before falls back to the inherited createdBy as its updater.
    if (this.updatedBy == null) {
      this.updatedBy = this.createdBy;
    }

    // updated_on comes from the database clock, not from the updatedOn field.
    h.createUpdate("UPDATE translation_item SET "
                            + "name = :name, "
                            + " locale = :locale, "
                            + " updated_on = NOW(), "
                            + " updated_by = :updatedBy, "
                            + " translated = :translated "
                            + " WHERE id = :id")
         .bind("name",name)
         .bind("locale",locale)
         .bind("translated",translated)
         .bind("updatedBy",updatedBy)
         .bind("id",id)
         .execute();
  }

  @Override
  public void delete(Handle h) {
    // Delegates to the static delete and discards its boolean result.
    delete(h, this.id);
  }

  @Override
  @JsonIgnore
  public String getTableName() {
    return "translation_item";
  }

  /**
   * A single shared mapper instance serves every query in this class.
   */
  public static Mapper mapper = new Mapper();
  public static class Mapper extends DbPojo.Mapper<TranslationItem> {

    @Override
    public void fill(TranslationItem item, ResultSet rs) {
      // Column names are qualified with the table name, matching how DatabaseUtil reads them from
      // the result set.
      item.name = DatabaseUtil.getString(rs, "translation_item.name");
      item.locale = DatabaseUtil.getString(rs, "translation_item.locale");
      item.translated = DatabaseUtil.getString(rs, "translation_item.translated");
      item.updatedOn = DatabaseUtil.getDate(rs, "translation_item.updated_on");
      item.updatedBy = DatabaseUtil.getLong(rs, "translation_item.updated_by");
    }

  }

}
