package app.plugin;

import com.torbedor.iReader.plugin.PluginManager;

/**
 * One plugin by its name: whether it is installed.
 */
public class PluginBase {
    public String pluginName;

    public PluginBase(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * Installed when its package is in the plugin folder. Version and validation are checked by
     * the installer, which extends this class.
     */
    public boolean isInstall(double version, boolean validate) {
        return PluginManager.isInstall(pluginName);
    }
}
