/*
 * Database record for a merchant's gateway account in the merchant_account table, read through the
 * shared Mapper and changed through update and delete. Its token is the gateway account token the
 * processor charges with, and a blank token makes getInitial true, which the processor refuses.
 * type and token are left out of JSON output.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.DbPojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Handle;

public class MerchantAccount extends DbPojo {
  public String name;
  public String organizationKey;
  @JsonIgnore
  public String type = "SPREEDLY";
  public boolean thirdPartyVault;
  public boolean hidden = false;

  public String provider;
  public Map<String, String> credentials = new HashMap<String, String>();
  public boolean redacted;
  @JsonIgnore
  public String token;

  /**
   * True when token is blank; the processor will not charge through such an account.
   */
  public boolean getInitial() {
    return StringUtils.isBlank(token);
  }

  /**
   * Matches on id alone, whatever the organization or hidden flag; returns null when no row
   * matches.
   */
  public static MerchantAccount select(String merchantAccountKey) {
    return DatabaseUtil.get(new DatabaseUtil.ItemReturn<MerchantAccount>() {
      @Override
      public MerchantAccount process(Handle h) {
        return h
            .createQuery("select * from merchant_account where id = :key")
            .bind("key", KeyUtil.toKey(merchantAccountKey))
            .map(mapper)
            .findFirst()
            .orElse(null);

      }
    });
  }
  
  /**
   * Returns a row only when both the id and the organization key match.
   */
  public static MerchantAccount select(String merchantAccountKey, String organizationKey) {
    return DatabaseUtil.get(new DatabaseUtil.ItemReturn<MerchantAccount>() {
      @Override
      public MerchantAccount process(Handle h) {
        return h
            .createQuery("select * from merchant_account where id = :key AND organization_key = :organization_key")
            .bind("organization_key", KeyUtil.toKey(organizationKey))
            .bind("key", KeyUtil.toKey(merchantAccountKey))
            .map(mapper)
            .findFirst()
            .orElse(null);

      }
    });
  }

  /**
   * Reads only the token column; returns null when no row has that id.
   */
  public static String fetchToken(String merchantAccountKey) {
    return DatabaseUtil.get(new DatabaseUtil.ItemReturn<String>() {
      @Override
      public String process(Handle h) {
        return h
            .createQuery("select token from merchant_account where id = :key")
            .bind("key", KeyUtil.toKey(merchantAccountKey))
            .mapTo(String.class)
            .findFirst()
            .orElse(null);
      }
    });
  }

  @Override
  public void update(Handle h) {
    // name, third_party_vault and hidden are overwritten; organization_key, provider and token are
    // filled only while they are null. For example, a stored token t1 stays t1 after an update
    // with t2. The two booleans are primitives, so they are never null and always overwrite.
    // credentials, redacted and type are not written.
    h
        .createUpdate("update merchant_account set name = COALESCE(:name, name), organization_key = COALESCE(organization_key, :organizationKey), provider = COALESCE(provider, :provider), token = COALESCE(token, :token), third_party_vault = COALESCE(:thirdPartyVault, third_party_vault), hidden = COALESCE(:hidden, hidden) where id = :id")
        .bind("id", id)
        .bind("name", name)
        .bind("organizationKey", KeyUtil.toKey(organizationKey))
        .bind("provider", provider)
        .bind("token", token)
        .bind("thirdPartyVault", thirdPartyVault)
        .bind("hidden", hidden)
        .execute();
  }

  @Override
  public void delete(Handle h) {
    // Hides the account instead of removing it, so select by id still finds the row.
    h.createUpdate("update merchant_account set hidden = true where id = :id").bind("id", id).execute();
  }

  public static Mapper<MerchantAccount> mapper = new Mapper<MerchantAccount>();

  private static final String TABLE_NAME = "merchant_account";

  @Override
  @JsonIgnore
  public String getTableName() {
    return TABLE_NAME;
  }

  public static class Mapper<T extends MerchantAccount> extends DbPojo.Mapper<T> {
    /**
     * Column labels are read with the "merchant_account." prefix.
     */
    private String tablePrefix = TABLE_NAME + ".";

    @Override
    public void fill(MerchantAccount out, ResultSet rs) {
      out.id = DatabaseUtil.getLong(rs, tablePrefix + "id");
      out.name = DatabaseUtil.getString(rs, tablePrefix + "name");
      out.organizationKey = DatabaseUtil.getKey(rs, tablePrefix + "organization_key");
      out.provider = DatabaseUtil.getString(rs, tablePrefix + "provider");
      out.token = DatabaseUtil.getString(rs, tablePrefix + "token");
      // false is passed as the fallback for this and for hidden.
      out.thirdPartyVault = DatabaseUtil.getBoolean(rs, tablePrefix + "third_party_vault", false);
      out.hidden = DatabaseUtil.getBoolean(rs, tablePrefix + "hidden", false);
      // Replaces the SPREEDLY default, so that default applies only to objects not built by this
      // mapper. credentials and redacted are never filled here.
      out.type = DatabaseUtil.getString(rs, tablePrefix + "type");
    }
  }

}
