package de.priritor.apitokenauth.config.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the lower case description to the token table in two steps:
 * first migrates to a temporary entity whose lower description column has a default value,
 * populates it from the existing descriptions, then migrates to the final entity.
 */
public class UpgradeTokenTable implements ActiveObjectsUpgradeTask {
	private static final Logger logger = LoggerFactory.getLogger(UpgradeTokenTable.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("1");
	}

	@Override
	public void upgrade(ModelVersion latestVersion, ActiveObjects active) {
		// Order matters: the temporary entity adds the column with its default so existing rows
		// satisfy NOT NULL before they are filled in.
		active.migrate(TempAoUserApiTokenRecord.class);
		addLowerDescriptionForTokens(active);
		active.migrate(AoUserApiTokenRecord.class);
	}

	private void addLowerDescriptionForTokens(ActiveObjects active) {
		// Failures are caught and not rethrown, so upgrade always goes on to the final migration;
		// rows not yet saved keep the default text.
		try {
			logger.trace("Starting to populate lower case descriptions for existing tokens ...");

			TempAoUserApiTokenRecord[] tokens = active.find(TempAoUserApiTokenRecord.class);

			logger.trace("Found {} token(s) to add a lower case desription for", tokens.length);

			for (TempAoUserApiTokenRecord token : tokens) {
				// Description is NOT NULL in the schema, so every row yields a value here.
				token.setLowerDescription(token.getDescription().toLowerCase());
				token.save();
			}

			logger.trace("Completed populating lower case descriptions for existing tokens.");
		} catch (Exception e) {
			logger.error("Exception while adding lower descriptions for existing tokens.", e);
		}
	}
}
