/*
 * Acts as a plugin entry point that marks itself mandatory and sets its id to "zupdater". It
 * supplies version "1.0" only when the host reports no version.
 */
package ru.quasatec.update;

import java.util.Properties;

import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.UnloadablePlugin;

public class UpdaterUpdateChecker implements UnloadablePlugin {
    public UpdaterUpdateChecker() {
    }

    public void initialize(PluginInterface pi) {
        Properties pluginProperties = pi.getPluginProperties();
        pluginProperties.setProperty("plugin.mandatory", "true");
        if (pi.getPluginVersion() == null) {
            pluginProperties.setProperty("plugin.version", "1.0");
        }
        pluginProperties.setProperty("plugin.id", "zupdater");
    }

    /**
     * Nothing to release, since initialize only sets properties.
     */
    public void unload() {
    }
}
