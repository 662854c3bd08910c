/* Stand-in for the host API: hands out plug-in settings stores. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
