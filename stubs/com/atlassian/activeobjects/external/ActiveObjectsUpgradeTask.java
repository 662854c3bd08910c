/* Stand-in for the host API: see the class comment. */
package com.atlassian.activeobjects.external;

/** Stand-in for the host API: brings the plug-in's tables up to a model version. */
public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
