/*
 * Active Objects entity mapping the ATA_TOKEN table, used by the upgrade task as an intermediate
 * schema: the task migrates to it, fills the lower description of every row from its description,
 * and then migrates to the final entity.
 */
package de.priritor.apitokenauth.config.ao.upgrade;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ATA_TOKEN")
@JsonAutoDetect
public interface TempAoUserApiTokenRecord extends Entity {
	@Indexed
	@NotNull
	@StringLength(255)
	void setUserKey(String userKey);

	String getUserKey();

	@Indexed
	@NotNull
	@StringLength(8)
	void setTokenKey(String tokenKey);

	String getTokenKey();

	@NotNull
	@StringLength(StringLength.UNLIMITED)
	void setToken(String token);

	String getToken();

	@NotNull
	@StringLength(50)
	void setTokenVersion(String tokenVersion);

	String getTokenVersion();

	@NotNull
	@StringLength(255)
	@Indexed
	void setDescription(String description);

	String getDescription();

	/**
	 * The default lets this new NOT NULL column be added to rows that already exist; the upgrade
	 * task then replaces it with the lower-cased description.
	 */
	@NotNull
	@StringLength(255)
	@Default("To be populated during ActiveObjectsUpgradeTask")
	@Indexed
	void setLowerDescription(String lowerDescription);

	String getLowerDescription();

	@NotNull
	long getCreated();

	void setCreated(long time);

	long getLastAccessed();

	void setLastAccessed(long time);

	long getValidUntil();

	void setValidUntil(long time);

	@Indexed
	@StringLength(255)
	void setCreatedByUserKey(String userKey);

	String getCreatedByUserKey();
}
