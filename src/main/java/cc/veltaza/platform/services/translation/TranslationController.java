/*
 * Service layer over translation_item rows. It lists all rows or those whose name starts with a
 * prefix, creates and updates rows stamped with the acting user, and reads and deletes rows by an
 * external key that KeyUtil.toId turns into a numeric id.
 */
package cc.veltaza.platform.services.translation;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.util.KeyUtil;

import java.util.Date;
import java.util.List;

public class TranslationController {

  public static List<TranslationItem> list(){
    return TranslationItem.selectAll();
  }

  public static List<TranslationItem> list(final String prefix){
    // The prefix is bound as a parameter with "%" appended, so any "%" or "_" inside the prefix
    // also act as LIKE wildcards.
    return DatabaseUtil.get(h -> h.createQuery("SELECT * FROM translation_item WHERE name LIKE :prefix").bind("prefix", prefix + "%").map(TranslationItem.mapper).list());
  }

  public static TranslationItem create(TranslationItem in, Long userId){
    in.updatedBy = userId;
    // The creation time is set here; updates instead take their time from the database's NOW().
    in.updatedOn = new Date();
    in.save();
    return in;
  }

  public static TranslationItem read(String key){
    return TranslationItem.select(KeyUtil.toId(key));
  }

  public static TranslationItem update(TranslationItem in, Long userId){
    in.updatedBy = userId;
    in.update();
    return in;
  }

  public static boolean delete(String key) {
    // Returns true only when a row was actually removed.
    return DatabaseUtil.get(h -> TranslationItem.delete(h, KeyUtil.toId(key)));
  }

}
